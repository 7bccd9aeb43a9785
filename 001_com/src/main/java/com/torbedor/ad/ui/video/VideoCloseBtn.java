/*
 * Close button drawn as a filled, dark, translucent disc with a grey X on top; the disc bounds are
 * recomputed whenever the view is resized.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ad.util.DeviceUtils;

public class VideoCloseBtn extends View {
    private int strokeWidth;
    private RectF bounds;
    private Paint paint;

    public VideoCloseBtn(Context context) {
        super(context);
        strokeWidth = DeviceUtils.dipToPx(getContext(), 1);
        initPaint();
    }

    public VideoCloseBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = DeviceUtils.dipToPx(getContext(), 1);
        initPaint();
    }

    public VideoCloseBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokeWidth = DeviceUtils.dipToPx(getContext(), 1);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new RectF(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke width 0 with FILL_AND_STROKE fills the full 360° oval, so the arc comes out as a
        // solid disc.
        paint.setStrokeWidth(0);
        paint.setColor(0xAA2B2C2F);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xff999999);
        // Both x and y use getWidth, so the X is laid out for a square view; at width 30 it runs
        // (10,10)–(20,20) and (20,10)–(10,20).
        canvas.drawLine(getWidth() / 3, getWidth() / 3, getWidth() * 2 / 3, getWidth() * 2 / 3, paint);
        canvas.drawLine(getWidth() * 2 / 3, getWidth() / 3, getWidth() / 3, getWidth() * 2 / 3, paint);
    }
}
