/*
 * Draws one horizontal line along the top edge of the view, either dashed or as a row of small
 * circles, by applying a path effect to a stroke paint. The view renders through a software layer.
 * Shape, colour and dash parameters can be changed after construction: shape and colour repaint at
 * once, while setLineDashParam waits for the next draw.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class DashLineView extends View {

    public static final int SHAPE_DASH = 0;
    public static final int SHAPE_CIRCLE = 1;

    private Paint linePaint;
    private Path dashPath;

    public DashLineView(Context context) {
        super(context);
        initPaint(context);
    }

    public DashLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public DashLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.BLACK);
        dashPath = new Path();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        //表示4px线段，7px空隙
        linePaint.setPathEffect(new DashPathEffect(new float[]{4, 7}, 0));
    }

    public void setDashShape(int shape) {
        if (shape == SHAPE_DASH) {
            // Replaced here because onDraw reuses dashPath for the line itself.
            dashPath = new Path();
            linePaint.setPathEffect(new DashPathEffect(new float[]{4, 7}, 0));
        } else {
            dashPath = new Path();
            // A circle of radius 5 is stamped every 15 pixels and rotated to follow the path.
            dashPath.addCircle(0, 0, 5, Path.Direction.CW);
            linePaint.setPathEffect(new PathDashPathEffect(dashPath, 15, 0, PathDashPathEffect.Style.ROTATE));
        }
        invalidate();
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    /**
     * Also replaces a circle shape with dashes, and does not invalidate, so it shows on the next
     * draw.
     */
    public void setLineDashParam(int lineSize, float[] intervals, float phase) {
        linePaint.setStrokeWidth(lineSize);
        linePaint.setPathEffect(new DashPathEffect(intervals, phase));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw from the current width, so size changes need no extra
        // handling.
        dashPath.reset();
        dashPath.moveTo(0, 0);
        dashPath.lineTo(getWidth(), 0);
        canvas.drawPath(dashPath, linePaint);
    }
}
