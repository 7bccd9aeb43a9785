/*
 * Draws a faint dashed vertical line along the view's left edge, from the top down to the height
 * recorded in onMeasure. Dash length, gap and stroke width are fixed in initPaint, which every
 * constructor calls.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.Util;

public class VerticalLine extends View {

    Paint linePaint;

    private int segmentLength;

    private int lineSpacing;

    private int margin;

    private int viewHeight;

    public VerticalLine(Context context) {
        super(context);
        initPaint(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public VerticalLine(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public VerticalLine(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Stroke 1dp, dashes 2dp long with 2dp gaps, each converted to pixels through
     * Util.dipToPixel2.
     */
    private void initPaint(Context context) {
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#1A222222"));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(Util.dipToPixel2(1));
        lineSpacing = Util.dipToPixel2(2);
        margin = Util.dipToPixel2(1);
        segmentLength = Util.dipToPixel2(2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stores the size part of the height spec for onDraw; before any measure pass it is 0 and
        // nothing is drawn.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int startPosition = 0;
        int stopPosition = 0;

        int i = 0;

        // 从上往下画虚线
        while (i < viewHeight) {

            // Example: with 4 px dashes and gaps and a 20 px height, dashes cover 0–4, 8–12 and
            // 16–20; with an 18 px height the last dash still runs to 20.
            startPosition = i;

            stopPosition = startPosition + segmentLength;

            canvas.drawLine(0, startPosition, 0, stopPosition, linePaint);

            i = stopPosition + lineSpacing;
        }
    }

}
