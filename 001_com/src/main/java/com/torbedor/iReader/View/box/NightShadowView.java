/*
 * Keeps mNightAlpha between 0 and 1 and turns it into a black overlay through drawNightShadow,
 * which the night-shadow image and text views also call. startNightAnim moves mNightAlpha toward
 * its target over 200 ms and redraws at each step. When no fade is running, onDraw takes the value
 * straight from the night setting.
 */
package com.torbedor.iReader.View.box;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.View.box.listener.NightModeListener;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * A see-through layer over a whole screen that darkens it in night mode and fades in or out when
 * the mode changes (startNightAnim). It takes no touches.
 */
public class NightShadowView extends View implements NightModeListener {

    /**
     * At alpha 1 the veil's alpha is round(255 × 0.6) = 153 out of 255. At alpha 0.5 it is 77.
     */
    private static final float NIGHT_DARKNESS = 0.6f;

    private float mNightAlpha;
    private ValueAnimator mAnimator;

    public NightShadowView(Context context) {
        this(context, null);
    }

    public NightShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        setFocusable(false);
        // Starts at the current mode, so a newly created view shows no fade.
        mNightAlpha = isNight() ? 1f : 0f;
    }

    static boolean isNight() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    /** Draws the night layer over what stands under it; alpha 1 is full night darkness. */
    static void drawNightShadow(View view, Canvas canvas, float alpha) {
        // Zero alpha draws nothing, so day mode adds no fill.
        if (alpha > 0f) {
            canvas.drawColor(Color.argb(Math.round(255 * NIGHT_DARKNESS * alpha), 0, 0, 0));
        }
    }

    @Override
    public void startNightAnim(final boolean isNight) {
        // A running fade is cancelled, and the new one starts from the current alpha, so switching
        // mid-fade reverses smoothly instead of jumping.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mNightAlpha, isNight ? 1f : 0f);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mNightAlpha = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When idle, the setting wins, so a mode change made without startNightAnim still shows at
        // the next draw.
        if (mAnimator == null || !mAnimator.isRunning()) {
            mNightAlpha = isNight() ? 1f : 0f;
        }
        drawNightShadow(this, canvas, mNightAlpha);
    }
}
