/*
 * Draws a three-ball loading indicator whose balls pulse in a staggered wave. A repeating 900 ms
 * linear ValueAnimator drives mPhase from 0 to 1, each update invalidates, and onDraw turns the
 * phase into a radius per ball, while onMeasure sizes the view to fit the largest balls. The
 * animator exists only between startBallAnimation and stopBallAnimation, and detaching from the
 * window stops it.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Three balls that grow and shrink in turn while something loads (startBallAnimation /
 * stopBallAnimation); their radius goes between setMinRadius and setMaxRadius, their centres stand
 * setmDistance apart (all in pixels).
 */
public class BallProgressBar extends View {

    private static final int BALL_COUNT = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mMaxRadius = 7f;
    private float mMinRadius = 3f;
    private float mDistance = 10f;
    private float mPhase;
    private ValueAnimator mAnimator;

    public BallProgressBar(Context context) {
        this(context, null);
    }

    public BallProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
    }

    public void setMaxRadius(float maxRadius) {
        mMaxRadius = maxRadius;
        // The max radius feeds onMeasure, so a new layout pass is needed and not only a redraw.
        requestLayout();
    }

    public void setMinRadius(float minRadius) {
        mMinRadius = minRadius;
        // The min radius changes only what onDraw paints, so a redraw is enough.
        invalidate();
    }

    public void setmDistance(float distance) {
        mDistance = distance;
        requestLayout();
    }

    public void startBallAnimation() {
        // A running animator is kept, so repeated calls neither stack animators nor restart the
        // wave.
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(900);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopBallAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here keeps the endless animator from invalidating a view that has left its
        // window.
        stopBallAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With the defaults: 2*7 + 2*10 = 34 px wide and 2*7 = 14 px tall before padding;
        // resolveSize then fits these to the parent's spec.
        int width = (int) (2 * mMaxRadius + (BALL_COUNT - 1) * mDistance) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * mMaxRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres the row: with three balls the first sits one distance left of the view's centre.
        float firstX = getWidth() / 2f - (BALL_COUNT - 1) * mDistance / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < BALL_COUNT; i++) {
            // Each ball is offset by a third of the cycle, and |sin(pi*x)| goes 0, 1, 0 over one
            // phase unit. At mPhase 0 ball 0 gets wave 0 (radius 3), while balls 1 and 2 get about
            // 0.87, so radius 3 + 4*0.87 ≈ 6.5.
            float wave = (float) Math.abs(Math.sin(Math.PI * (mPhase + i / (float) BALL_COUNT)));
            canvas.drawCircle(firstX + i * mDistance, y, mMinRadius + (mMaxRadius - mMinRadius) * wave, mPaint);
        }
    }
}
