/*
 * Draws a speech-bubble label: a filled rounded rectangle with a small triangle pointing down from
 * its bottom centre, and one line of text inside it. setText does all the geometry work up front
 * (width from the measured text plus padding, text baseline, bubble rectangle and arrow position),
 * then requests layout and a redraw. onMeasure and onDraw only read those cached fields. Until
 * setText receives non-empty text, the view measures like a plain View.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class BottomFloatView extends View {
    private Paint paint;
    private Path  bubblePath;
    private RectF bubbleRect;

    private int   backgroundColor,textColor;
    private int   textSize, cornerRadius, paddingHorizontal, paddingVertical;
    private int   arrowHeight, arrowWidth, arrowLeft;
    /**
     * contentWidth stays 0 until setText runs, and onMeasure treats that as "no content yet";
     * viewHeight is the full height including the arrow.
     */
    private int   contentWidth, viewHeight, textBaseline;
    private String text;

    public BottomFloatView(Context context) {
        this(context, null);
    }

    public BottomFloatView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomFloatView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        backgroundColor = context.getResources().getColor(R.color.color_FFE8554D);
        textColor = context.getResources().getColor(R.color.white);
        textSize = Util.dipToPixel(context, 10);
        cornerRadius = Util.dipToPixel(context, 12);
        paddingHorizontal = Util.dipToPixel(context, 8);
        paddingVertical = Util.dipToPixel(context, 6);
        arrowHeight = Util.dipToPixel(context, 6);
        arrowWidth = Util.dipToPixel(context, 10);
        viewHeight = Util.dipToPixel(context, 30);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        bubblePath = new Path();
        bubbleRect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (contentWidth <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Width comes from the text and height is fixed, so the parent's measure specs are
            // ignored once text is set.
            setMeasuredDimension(contentWidth, viewHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, paint);
        // 画三角形
        bubblePath.reset();
        bubblePath.moveTo(arrowLeft, viewHeight - arrowHeight);
        bubblePath.lineTo(arrowLeft + arrowWidth, viewHeight - arrowHeight);
        // The triangle's top edge sits on the bubble's bottom edge and its tip touches the view's
        // bottom, centred horizontally.
        bubblePath.lineTo(contentWidth / 2, viewHeight);
        bubblePath.close();
        canvas.drawPath(bubblePath, paint);
        // 画文字
        paint.setColor(textColor);
        if (text != null) canvas.drawText(text, paddingHorizontal, textBaseline, paint);
    }

    public void setText(String text) {
        // Null or empty text is ignored, so the previous text and size stay as they were.
        if (TextUtils.isEmpty(text)) return;
        this.text = text;
        contentWidth = (int)(paint.measureText(text)) + paddingHorizontal * 2;
        // This centres the text vertically in the bubble area, which excludes the arrow; e.g.
        // bubble height 24px, ascent -10, descent 3 gives 12 + 10 - 6.5 = 15.5, truncated to 15.
        textBaseline =
                (int)((viewHeight - arrowHeight) / 2 - paint.getFontMetrics().ascent - (paint.getFontMetrics().descent - paint.getFontMetrics().ascent) / 2);
        bubbleRect.set(0, 0, contentWidth, viewHeight - arrowHeight);
        // This centres the arrow's base; e.g. contentWidth 100 and arrowWidth 10 give arrowLeft
        // 45, so the base spans 45 to 55 and the tip is at 50.
        arrowLeft = (contentWidth - arrowWidth) / 2;
        requestLayout();
        invalidate();
    }

    public int getBubbleHeight() {
        return viewHeight;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Dims the whole view while pressed as touch feedback.
        setAlpha(pressed ? 0.7f : 1f);
    }
}
