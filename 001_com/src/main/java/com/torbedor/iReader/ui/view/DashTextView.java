/*
 * Extends TextView to draw a dashed horizontal line under every laid-out line of text. Each dash
 * sits lineOffset pixels below that line's baseline and spans the line's left-to-right extent.
 * Dash pattern, stroke width and color live in one shared Paint, which is set up at construction
 * and can be replaced through the setters. The dashes are drawn only after setShowLines(true).
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * TextView that can draw a dashed line under each line of text.
 */
public class DashTextView extends TextView {

    private Paint linePaint;
    private int lineOffset;// distance of the dash line below the baseline
    private boolean showLines;
    private Path linePath;

    public DashTextView(Context context) {
        this(context, null);
    }

    public DashTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.BLACK);
        // draw in a software layer so the dash effect is applied
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        linePaint.setStyle(Paint.Style.STROKE);
        // Defaults are a 1.3dp stroke and a pattern of 3.3dp dash then 1.3dp gap with phase 0;
        // setLineDashParam replaces all three.
        linePaint.setStrokeWidth(Util.dipToPixel(getContext(), 1.3f));
        linePaint.setPathEffect(new DashPathEffect(new float[] { Util.dipToPixel(context, 3.3f),
                Util.dipToPixel(context, 1.3f) }, 0));
        linePath = new Path();
        // Default offset is 6.6dp. setLineOffset also requests a layout because the offset feeds
        // the minimum height computed in setText.
        setLineOffset(Util.dipToPixel(context, 6.6f));
    }

    public void setLineColor(int c) {
        linePaint.setColor(c);
        invalidate();
    }

    public void setLineOffset(int offset) {
        lineOffset = offset;
        requestLayout();
    }

    /**
     * lines is read by DashPathEffect as alternating on and off lengths in pixels, so it needs an
     * even count of at least two; width is the stroke width in pixels.
     */
    public void setLineDashParam(int width, float[] lines, float phase) {
        linePaint.setStrokeWidth(width);
        linePaint.setPathEffect(new DashPathEffect(lines, phase));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text is painted first, so the dashes lie on top of it.
        super.onDraw(canvas);
        if (showLines) {
            for (int i = 0; i < getLineCount(); i++) {
                Canvas canvasCopy = canvas;
                canvasCopy.save();
                linePath.reset();
                float left = getLayout().getLineLeft(i);
                // getLineBaseline gives the baseline y in layout coordinates; for example, a
                // baseline at 40px with a 13px offset puts the dash at y=53.
                float bs = getLayout().getLineBaseline(i) + lineOffset;
                float right = getLayout().getLineRight(i);
                linePath.moveTo(left, bs);
                linePath.lineTo(right, bs);
                canvasCopy.drawPath(linePath, linePaint);
                canvasCopy.restore();
            }
        }

    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Applies only when lines are shown and the text being replaced is non-empty. The minimum
        // height becomes one font line (font-metrics bottom minus top) plus lineOffset, which
        // leaves room for the dash under a single line.
        if (!TextUtils.isEmpty(getText()) && showLines) {
            setMinHeight((int) (getPaint().getFontMetrics().bottom - getPaint().getFontMetrics().top + lineOffset));
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only stores the flag; it takes effect on the next draw or setText.
     */
    public void setShowLines(boolean showLines) {
        this.showLines = showLines;
    }

}
