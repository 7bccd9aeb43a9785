/*
 * Paints a filled tag shape behind the TextView's text: a rectangle whose right edge has a notch
 * ARROW_WIDTH deep. The right padding is twice the left so the text clears the notch. The shape's
 * Path is dropped in onSizeChanged and rebuilt in onDraw from the measured size. It is drawn
 * before the text so the text lies on top.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

public class SaleTagTextView extends TextView {

    public static final int ARROW_WIDTH = Util.dipToPixel2(5);

    private Paint paint;
    private Path path;
    private int leftPadding;
    private int rightPadding;
    private int topPadding;
    private int bottomPadding;

    public SaleTagTextView(Context context) {
        this(context, null);
    }

    public SaleTagTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SaleTagTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        leftPadding = Util.dipToPixel(getResources(), 4);
        rightPadding = Util.dipToPixel2(8);
        topPadding = bottomPadding = Util.dipToPixel(getResources(), 2);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#EAC45E"));
        // Set after the color, so this alpha replaces the alpha of the parsed color.
        paint.setAlpha(230);
        setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the cached path makes the next draw rebuild the outline for the new size.
        path = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!TextUtils.isEmpty(getText())) {
            // Built on the first draw with text after each size change, from the measured size at
            // that moment.
            if (path == null) {
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                path = new Path();
                // Example with width 60 and height 20: (0,0), (60,0), the notch point (60 -
                // ARROW_WIDTH, 10), then (60,20) and (0,20).
                path.moveTo(0, 0);
                path.lineTo(width, 0);
                path.lineTo(width - ARROW_WIDTH, height / 2);
                path.lineTo(width, height);
                path.lineTo(0, height);
                path.close();
            }
            // Drawn before super.onDraw so the text renders above the shape; with empty text
            // nothing is painted behind it.
            canvas.drawPath(path, paint);
        }
        super.onDraw(canvas);
    }
}
