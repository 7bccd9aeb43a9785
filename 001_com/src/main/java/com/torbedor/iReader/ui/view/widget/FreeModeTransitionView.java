package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The overlay shown while the app switches to free mode: the screen dims, then rings ripple out
 * from the middle over and over. From the REPEAT_LIMIT-th ripple on, the listener hears
 * onRepeatLimit after each one; startFadeOut fades the whole view out and then reports
 * onFadeOutFinished.
 */
public class FreeModeTransitionView extends View {

    public interface AnimationStateListener {
        void onRepeatLimit();

        void onFadeOutFinished();
    }

    private static final int REPEAT_LIMIT = 1;
    private static final int RING_COUNT = 3;
    private static final long DIM_DURATION = 300;
    private static final long RIPPLE_DURATION = 1200;
    private static final long FADE_DURATION = 300;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AnimationStateListener listener;
    private ValueAnimator rippleAnimator;
    private float dim;
    private float ripple;
    private boolean rippleVisible;
    private boolean fadingOut;
    private int repeats;

    public FreeModeTransitionView(Context context) {
        super(context);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setAnimationStateListener(AnimationStateListener listener) {
        this.listener = listener;
    }

    public boolean isRippleVisible() {
        return rippleVisible;
    }

    public void startAnimations() {
        if (rippleAnimator != null || fadingOut) {
            return;
        }
        ValueAnimator dimAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(DIM_DURATION);
        dimAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dim = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        dimAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // also called when cancelled on detach
                if (!cancelled && !fadingOut && getWindowToken() != null) {
                    startRipple();
                }
            }
        });
        rippleAnimator = dimAnimator;
        dimAnimator.start();
    }

    private void startRipple() {
        rippleVisible = true;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(RIPPLE_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ripple = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                repeats++;
                if (repeats >= REPEAT_LIMIT && listener != null) {
                    listener.onRepeatLimit();
                }
            }
        });
        rippleAnimator = animator;
        animator.start();
    }

    public void startFadeOut() {
        if (fadingOut) {
            return;
        }
        fadingOut = true;
        animate().alpha(0f).setDuration(FADE_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (rippleAnimator != null) {
                    rippleAnimator.cancel();
                }
                if (listener != null) {
                    listener.onFadeOutFinished();
                }
            }
        }).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(((int) (dim * 0x99)) << 24);
        if (!rippleVisible) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        for (int i = 0; i < RING_COUNT; i++) {
            float phase = (ripple + (float) i / RING_COUNT) % 1f;
            ringPaint.setColor(((int) ((1f - phase) * 0xFF) << 24) | 0xFFFFFF);
            canvas.drawCircle(cx, cy, maxRadius * phase, ringPaint);
        }
    }
}
