/*
 * Draws whatever ImageView draws, then a filled circle centred in the padded area, with a radius
 * of half its shorter side.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A round dot (e.g. before a chapter's title) in the colour of setDotColor, within the view's padding. */
public class DotImageView extends ImageView {

    /**
     * Until setDotColor runs, the paint keeps Paint's default opaque black.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotImageView(Context context) {
        this(context, null);
    }

    public DotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDotColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: a 40 by 30 view with 5 px padding on each side leaves 30 by 20, so the circle
        // sits at (20, 15) with radius 10.
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, Math.min(width, height) / 2f, mPaint);
    }
}
