/*
 * Draws three concentric rings and, while its animator runs, a translucent sweep turned to the
 * animator's angle. startRotate builds the animator once and restarts it, stopRotate cancels it
 * and recolors the rings, and release detaches and discards it. Animator redraws are skipped while
 * setShown reports the view out of sight.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The network diagnosis radar: rings with a sweep that turns while the diagnosis runs. When it
 * stops, the rings show the result, green for a normal network and red for an abnormal one.
 */
public class ShaderRotateView extends View {

    private static final int COLOR_RUNNING = 0xFF1E88E5;
    private static final int COLOR_NORMAL = 0xFF43A047;
    private static final int COLOR_ABNORMAL = 0xFFE53935;
    /**
     * Milliseconds per full turn.
     */
    private static final long TURN_DURATION = 1500;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int defaultSize;
    private ValueAnimator rotator;
    private float angle;
    private int color = COLOR_RUNNING;
    /**
     * True until told otherwise, so the radar redraws before any visibility report.
     */
    private boolean shown = true;

    public ShaderRotateView(Context context) {
        this(context, null);
    }

    public ShaderRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        defaultSize = (int) (160 * density);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(density);
    }

    public void startRotate() {
        color = COLOR_RUNNING;
        // Built once and reused; after release, it is built again on the next start.
        if (rotator == null) {
            rotator = ValueAnimator.ofFloat(0f, 360f);
            rotator.setDuration(TURN_DURATION);
            rotator.setRepeatCount(ValueAnimator.INFINITE);
            rotator.setInterpolator(new LinearInterpolator());
            rotator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Runs from 0 to 360 degrees over 1500 ms, linearly, repeating without end.
                    angle = (Float) animation.getAnimatedValue();
                    if (shown) {
                        invalidate();
                    }
                }
            });
        }
        rotator.start();
    }

    public void stopRotate(boolean isNormal) {
        if (rotator != null) {
            rotator.cancel();
        }
        // After cancel the animator is no longer running, so the redraw shows only the rings, in
        // the result color, with no sweep.
        color = isNormal ? COLOR_NORMAL : COLOR_ABNORMAL;
        invalidate();
    }

    public void release() {
        if (rotator != null) {
            rotator.removeAllUpdateListeners();
            rotator.cancel();
            rotator = null;
        }
    }

    /**
     * Whether the radar can be seen; while it cannot, the turning does not redraw it.
     */
    void setShown(boolean shown) {
        if (this.shown != shown) {
            this.shown = shown;
            // Coming back into sight forces one redraw, which catches up on the frames skipped
            // while hidden.
            if (shown) {
                invalidate();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes 160 dp unless the parent fixes an exact size or caps it lower.
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke width is subtracted so the outer line stays inside the view. At 320 pixels
        // and density 2, the radius is 158 and the rings sit near 53, 105 and 158.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        ringPaint.setColor(color);
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(cx, cy, radius * i / 3, ringPaint);
        }
        if (rotator != null && rotator.isRunning()) {
            // For these fully opaque colors, the mask keeps red, green and blue and sets alpha to
            // 0x80, so the gradient runs from clear to half-opaque around the circle.
            sweepPaint.setShader(new SweepGradient(cx, cy, Color.TRANSPARENT, color & 0x80FFFFFF));
            canvas.save();
            // The gradient turns with the canvas about the centre, and restore undoes the turn for
            // later drawing.
            canvas.rotate(angle, cx, cy);
            canvas.drawCircle(cx, cy, radius, sweepPaint);
            canvas.restore();
        }
    }
}
