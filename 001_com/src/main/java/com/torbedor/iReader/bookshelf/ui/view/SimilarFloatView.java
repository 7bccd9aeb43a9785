/*
 * Draws a tooltip bubble: a small upward triangle whose tip touches the top edge, a rounded
 * rectangle below it, and centred text inside. setMaxRightWidth sets how far the arrow tip sits
 * from the right edge. setContent measures the text, computes the bubble width and text baseline,
 * then requests layout and a redraw. onDraw puts the arrow at width − maxRightWidth. It places the
 * bubble so a quarter of it lies left of the arrow when there is room; otherwise it shifts the
 * bubble left so its right edge stays rightMargin from the view's edge. With empty content the
 * view draws and measures as a plain View.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class SimilarFloatView extends View {
    private int bgColor;
    private int textColor;
    private int cornerRadius;
    private int textPadding;
    private int arrowWidth;
    private int arrowHeight;
    private int bubbleHeight;
    private int totalHeight;
    private int contentWidth;
    private int textSize;
    private int maxRightWidth;
    private int rightMargin;
    private int textBaseline;
    private String content;
    private float offsetX;
    private float arrowX; //气泡箭头坐标
    private Paint paint;
    private RectF bubbleRect;
    private Path arrowPath;
    /**
     * The share of the bubble's width that lies to the left of the arrow when the bubble fits.
     */
    private float shrinkRatio = 0.25f;

    public SimilarFloatView(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SimilarFloatView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SimilarFloatView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        bgColor = context.getResources().getColor(R.color.color_A6222222);
        textColor = context.getResources().getColor(R.color.white);
        cornerRadius = Util.dipToPixel(context, 2.0f);
        textPadding = Util.dipToPixel(context, 7.33f);
        arrowWidth = Util.dipToPixel(context, 7.23f);
        arrowHeight = Util.dipToPixel(context, 4.67f);
        bubbleHeight = Util.dipToPixel(context, 22);
        // The bubble sits directly under the arrow, so the view's height is the sum of the two.
        totalHeight = bubbleHeight + arrowHeight;
        textSize = Util.dipToPixel(context, 11);
        rightMargin = Util.dipToPixel(context, 20);

        bubbleRect = new RectF();
        arrowPath = new Path();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (TextUtils.isEmpty(content)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Takes the full width offered and a fixed height; the spec's mode is not checked.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (TextUtils.isEmpty(content)) {
            super.onDraw(canvas);
            return;
        }

        // maxRightWidth should be set before drawing. At its default of 0 the arrow sits on the
        // right edge.
        arrowX = getMeasuredWidth() - maxRightWidth;
        arrowPath.reset();
        // The triangle's base lies on y = arrowHeight and its tip on y = 0. arrowWidth / 2 uses
        // integer division.
        arrowPath.moveTo(arrowX - arrowWidth / 2, arrowHeight);
        arrowPath.lineTo(arrowX, 0);
        arrowPath.lineTo(arrowX + arrowWidth / 2, arrowHeight);
        arrowPath.close();

        float left;
        // Example: contentWidth 100 needs 75 px right of the arrow. With maxRightWidth 120 and
        // rightMargin 20 there are 100 px, so it fits and left = arrowX − 25. With maxRightWidth
        // 80 there are only 60 px, so left = arrowX − 40 and the right edge lands at width − 20.
        if(fitsInBounds()) {
            left = arrowX - contentWidth * shrinkRatio;
        } else{
            left = arrowX - (contentWidth - (maxRightWidth - rightMargin));
        }

        // The bubble's top is at the arrow's base, so the two shapes join.
        bubbleRect.set(left, arrowHeight, left + contentWidth, totalHeight);

        paint.setColor(bgColor);
        canvas.drawPath(arrowPath, paint);
        canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, paint);

        paint.setColor(textColor);
        // With CENTER alignment, x is the bubble's midpoint.
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(content, left + contentWidth / 2, textBaseline, paint);

    }


    public void setMaxRightWidth(int width) {
        this.maxRightWidth = width;
    }

    public void setContent(String content) {
        // Null or empty text is ignored, and the previous content stays.
        if (TextUtils.isEmpty(content)) return;
        this.content = content;
        // The text size must be on the Paint before measureText and getFontMetrics read it.
        paint.setTextSize(textSize);
        float width = paint.measureText(content);
        // The bubble is the text width plus textPadding on both sides.
        contentWidth = (int) (width + textPadding + textPadding);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // ascent is negative. The expression gives the top gap that centres a line of height
        // descent − ascent in the bubble, then adds −ascent to reach the baseline. Example: bubble
        // 44, ascent −22, descent 6 gives a gap of 8, so the baseline is at arrowHeight + 30.
        textBaseline = (int) (arrowHeight + (bubbleHeight - fontMetrics.descent + fontMetrics.ascent) / 2 - fontMetrics.ascent);
        // requestLayout is needed because the measured height changes from the default to
        // totalHeight once there is content.
        requestLayout();
        invalidate();
    }


    // 当前宽度是否放的下
    private boolean fitsInBounds() {
        // Checks that the part of the bubble right of the arrow fits in the space right of the
        // arrow, minus the margin.
        return contentWidth * (1 - shrinkRatio) <= maxRightWidth - rightMargin;
    }

    private float getOffsetX() {
        return offsetX;
    }
}
