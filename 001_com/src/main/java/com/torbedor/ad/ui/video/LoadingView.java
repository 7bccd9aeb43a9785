/*
 * Draws the buffering spinner, an arc that grows and shrinks while it rotates. SpinAnimation runs
 * in repeating 1500 ms cycles and stores each interpolated time in progress, and onDraw turns that
 * one value into both the canvas rotation and the arc sweep.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import ad.util.DeviceUtils;

/**
 * 加载中的旋转圈圈
 *
 */
public class LoadingView extends View {
    /**
     * 圈圈画笔
     */
    private Paint paint;
    /**
     * 圈圈的宽度
     */
    private int strokeWidth;
    /**
     * 旋转动画
     */
    private SpinAnimation spinAnimation = new SpinAnimation();
    /**
     * 圈圈进度
     */
    private float progress;
    /**
     * 圈圈的区域范围
     */
    private RectF arcBounds;

    public LoadingView(Context context) {
        super(context);
        strokeWidth = DeviceUtils.dipToPx(getContext(), 3);
        paint = new Paint();
        paint.setColor(0xAAFFFFFF);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insets the arc by the stroke width so the 3 dp stroke stays inside the view.
        arcBounds = new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(progress * 360, getWidth() / 2, getHeight() / 2);
        float temp = progress;
        // The sweep grows as progress × 600 up to 300° at 0.5 (0.25 gives 150° from 0°), then
        // shrinks back toward the 300° end as (1 − progress) × 600 (0.75 gives 150° to 300°), so
        // the two halves meet without a jump.
        if (progress < 0.5) {// 圆弧白色的一半部分出现
            temp = progress * 600;
            canvas.drawArc(arcBounds, 360, temp, false, paint);
        } else {// 圆弧白色的一半部分消失
            temp = (1 - progress) * 600;
            canvas.drawArc(arcBounds, 300, -temp, false, paint);
        }
    }

    /**
     * 旋转动画
     *
     */
    private class SpinAnimation extends Animation {

        public SpinAnimation() {
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setFillAfter(true);
            setRepeatMode(Animation.RESTART);
            setRepeatCount(Animation.INFINITE);
            setDuration(1500);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            progress = interpolatedTime;
            invalidate();
        }
    }

    /**
     * Clears any running animation first so the spin restarts from the beginning.
     */
    public void startSpin() {
        clearAnimation();
        startAnimation(spinAnimation);
    }

    public Animation getSpinAnimation() {
        return spinAnimation;
    }
}
