/*
 * Draws a dark rounded-rectangle bubble behind its children, with a triangular pointer aimed at
 * the horizontal middle of a target span given as a TwoPointF. The caller sets the target, the
 * layout's left offset and the pointer position (bottom, top or none). Each draw recomputes the
 * pointer x, clamps it away from the edges and rounded corners, sets padding to make room for it,
 * and paints. In night mode a translucent black copy of the same shape is painted over the
 * children.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;

public class DictHighlightLinearLayout extends LinearLayout {
    private Context context;

    /**
     * paramsLeft is the layout's left edge in the coordinate space of mPoint; it is subtracted to
     * turn the target x into a local x.
     */
    private int smallMargin, arrowOffset, arrowSize, paramsLeft;
    private int bottomPadding, cornerRadius;

    private Paint paint;
    private Path path;

    /**
     * 0 puts the arrow at the bottom, 1 (default) at the top, 2 draws no arrow; any other value
     * draws no bubble at all.
     */
    private int position = 1;
    private TwoPointF mPoint;

    public DictHighlightLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public DictHighlightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public void setParamsLeft(int left){
        paramsLeft = left;
    }

    private void init(Context context) {
        this.context = context;
        smallMargin = Util.dipToPixel(context, 4);
        arrowOffset = Util.dipToPixel(context, 5);
        arrowSize = Util.dipToPixel(context, 10);
        bottomPadding = Util.dipToPixel(context, 15);
        cornerRadius = Util.dipToPixel(context, 16);
        paint = new Paint();
        paint.setAntiAlias(true);
        path = new Path();
        setWillNotDraw(false);
    }

    public void setPosition(int p) {
        position = p;
    }

    public void setTwoPointF(TwoPointF point){
        mPoint = point;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bubble is painted in opaque dark grey before the children so it sits behind them; in
        // night mode the same shape is painted again in black at alpha round(255*0.6)=153 on top
        // of the children, dimming bubble and content together.
        paint.setColor(0xff222222);
        drawArrow(canvas);
        super.dispatchDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            paint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));
            drawArrow(canvas);
        }
    }

    private void drawArrow(Canvas canvas) {
        // Requires setTwoPointF to have been called before the first draw, since mPoint is
        // dereferenced here; the result is the midpoint of the two x values, shifted into local
        // coordinates.
        float arrowCenter = mPoint.mPoint1.x + (mPoint.mPoint2.x - mPoint.mPoint1.x) / 2.0f - paramsLeft;
        int offset = arrowOffset;

        /** 箭头在2端可能会超出屏幕, 此时强制可见 **/
        if (arrowCenter - arrowSize < offset) {
            arrowCenter = offset + arrowSize;
        } else if (arrowCenter + arrowSize > getWidth() - offset) {
            arrowCenter = getWidth() - offset - arrowSize;
        }

        /** 箭头在4角可能会出现弧形不闭合, 此时也强制可见 **/
        if (arrowCenter - arrowSize < cornerRadius) {
            // Because cornerRadius is larger than arrowOffset, this clamp wins on the left: at
            // density 1 (arrowSize 10, offset 5, radius 16) a midpoint of 8 first moves to 15,
            // then to 26, so the arrow base always starts past the rounded corner.
            arrowCenter = cornerRadius + arrowSize;
        }
        if (getWidth() - arrowCenter - arrowSize < cornerRadius) {
            // Mirror of the left clamp: the arrow's right base stays at least cornerRadius from
            // the right edge.
            arrowCenter = getWidth() - cornerRadius - arrowSize;
        }

        switch (position) {
            // 箭头在底部
            case 0:
                // Padding keeps the children inside the rectangle part and out of the strip used
                // by the arrow.
                setPadding(0, 0, 0, bottomPadding);
                path.reset();
                path.moveTo(arrowCenter, getHeight());
                path.lineTo(arrowCenter - arrowSize, getHeight() - arrowSize);
                path.lineTo(arrowCenter + arrowSize, getHeight() - arrowSize);
                path.close();
                canvas.drawPath(path, paint);
                // The rectangle stops arrowSize above the bottom, so the triangle with its tip at
                // getHeight() hangs below it.
                canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight() - arrowSize), cornerRadius, cornerRadius, paint);
                break;

            // 箭头在顶部
            case 1:
                setPadding(0, arrowSize, 0, arrowOffset);
                path.reset();
                path.moveTo(arrowCenter, 0);
                path.lineTo(arrowCenter - arrowSize, arrowSize);
                path.lineTo(arrowCenter + arrowSize, arrowSize);
                path.close();
                canvas.drawPath(path, paint);
                // The rectangle starts at arrowSize, where the triangle's base sits, leaving the
                // tip on the top edge.
                canvas.drawRoundRect(new RectF(0, arrowSize, getWidth(), getHeight()), cornerRadius, cornerRadius, paint);
                break;

            // 无箭头
            case 2:
                setPadding(0, 0, 0, arrowOffset);
                // Even with no arrow, the rectangle still stops arrowSize short of the bottom.
                canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight() - arrowSize), cornerRadius, cornerRadius, paint);
                break;
        }
    }

}
