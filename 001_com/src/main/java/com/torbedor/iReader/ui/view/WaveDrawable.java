/*
 * Fills its bounds with a solid colour and draws two translucent white sine waves over the bottom.
 * startWave runs a single 1.5 second animator that moves mPhase from 0 to 1 and redraws on each
 * frame. The second wave is half a period out of step with the first. Once the animation ends, the
 * waves rest at phase 1, which looks the same as phase 0, so they settle where they began.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * The "me" page's header background: two waves of the given colour along its bottom that roll
 * once across (startWave) and then stand still.
 */
public class WaveDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mColor;
    /**
     * The horizontal shift as a fraction of one wavelength; 1 equals 0.
     */
    private float mPhase;
    private ValueAnimator mAnimator;

    public WaveDrawable(int color) {
        mColor = color;
    }

    public void startWave() {
        // A running animation is left alone, while a finished one is replaced by a fresh animator.
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(1500);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        mAnimator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawColor(mColor);
        // The amplitude scales with the height: a bounds 240 high gives 20, and the second wave
        // gets 14.
        float amplitude = bounds.height() / 12f;
        drawWave(canvas, bounds, amplitude, mPhase, 0x66);
        // Shifted by half a period, the second wave's crests sit over the first wave's troughs.
        drawWave(canvas, bounds, amplitude * 0.7f, mPhase + 0.5f, 0xAA);
    }

    private void drawWave(Canvas canvas, Rect bounds, float amplitude, float phase, int alpha) {
        mPath.reset();
        // The centre line sits 1.5 amplitudes above the bottom, so with an amplitude of 20 the
        // wave swings between 10 and 50 pixels above the bottom edge.
        float baseY = bounds.bottom - amplitude * 1.5f;
        mPath.moveTo(bounds.left, bounds.bottom);
        // Sampling every 4 pixels keeps the path small; the last sample may stop short of the
        // right edge, and the next lineTo reaches it.
        for (int x = bounds.left; x <= bounds.right; x += 4) {
            // One full sine period spans the width; Math.max(1, ...) keeps an empty bounds from
            // dividing by zero.
            double angle = 2 * Math.PI * ((x - bounds.left) / (double) Math.max(1, bounds.width()) + phase);
            mPath.lineTo(x, baseY + (float) (amplitude * Math.sin(angle)));
        }
        mPath.lineTo(bounds.right, bounds.bottom);
        mPath.close();
        // Each wave is white at the given alpha over the solid fill.
        mPaint.setColor(Color.argb(alpha, 255, 255, 255));
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as opaque because draw paints the whole canvas with mColor before the waves.
        return PixelFormat.OPAQUE;
    }
}
