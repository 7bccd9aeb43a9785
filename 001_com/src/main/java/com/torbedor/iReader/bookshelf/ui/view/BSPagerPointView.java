/*
 * Draws a row of filled circles as a page indicator, with the dot at the current position in a
 * highlight colour. Callers set the number of dots with setRealPointCount and then move the
 * highlight with setCurrentPosition. onMeasure reserves room for a fixed row of seven dots, and
 * onDraw centres the actual dots inside that width. One shared Paint is recoloured for each dot as
 * it is drawn.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.Util;

public class BSPagerPointView extends View {
    private int normalColor;
    private int selectedColor;
    private int dotRadius;
    private int dotSpacing;
    private int smallDotRadius;
    /**
     * The width reserved in onMeasure is always seven dots wide, whatever pointCount is.
     */
    private final int maxVisiblePoints = 7;
    private int pointCount;
    private int currentPosition;
    private Paint paint;


    public BSPagerPointView(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public BSPagerPointView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public BSPagerPointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void init() {
        normalColor = 0XFFD8D8D8;
        selectedColor = 0XFFE8554D;
        // The radius is half the pixel diameter, and integer division drops an odd pixel: a 13 px
        // diameter gives a radius of 6.
        dotRadius = Util.dipToPixel(getContext(), 6.67f) / 2;
        smallDotRadius = Util.dipToPixel(getContext(), 4.33f) / 2;
        dotSpacing = Util.dipToPixel(getContext(), 3);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(normalColor);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no dots set, the default View measurement applies.
        if (pointCount <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Height is padding plus one diameter. Width ignores padding and the parent's spec: with
        // radius 6 and spacing 3 it is 6*2*7 + 3*6 = 102 px.
        int height = getPaddingTop() + getPaddingBottom() + dotRadius * 2;
        int width = dotRadius * 2 * maxVisiblePoints + dotSpacing * (maxVisiblePoints - 1);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pointCount <= maxVisiblePoints) {
            // Example: 3 dots with radius 6 and spacing 3 span 36 + 6 = 42 px. In a 102 px view
            // startX is 30, so the centres fall at 36, 51 and 66.
            int width = dotRadius * 2 * pointCount + dotSpacing * (pointCount - 1);
            int startX = (getWidth() - width) / 2;
            int centerY = getHeight() / 2;

            for (int i = 0; i < pointCount; i++) {
                // The Paint is shared, so its colour must be set on every pass, not only for the
                // selected dot.
                paint.setColor(i == currentPosition ? selectedColor : normalColor);
                canvas.drawCircle(startX + i * (dotRadius * 2 + dotSpacing) + dotRadius, centerY, dotRadius, paint);
            }
        } else {
            // more points than fit: nothing is drawn
            int count = pointCount;
            if (currentPosition >= 3) {
                int position = currentPosition;
                int rank = pointCount - 3;
            }
        }
    }


    /**
     * Neither invalidate nor requestLayout is called, and currentPosition is not reset. A new
     * count shows on the next setCurrentPosition or layout pass.
     */
    public void setRealPointCount(int realPointCount) {
        this.pointCount = realPointCount;
    }

    public void setCurrentPosition(int currentPos) {
        // Positions at or past the count are silently ignored, so the count must be set first.
        // Negative values are not rejected.
        if (currentPos >= pointCount) return;
        this.currentPosition = currentPos;
        invalidate();
    }
}
