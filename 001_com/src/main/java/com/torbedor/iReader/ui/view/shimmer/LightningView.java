package com.torbedor.iReader.ui.view.shimmer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * A band of light that sweeps across the view, again and again, from startLightning until
 * stopLightning.
 */
public class LightningView extends View {

    private static final long DURATION = 1500;

    private final Paint paint = new Paint();
    private ValueAnimator animator;
    private float position = -1f;

    public LightningView(Context context) {
        super(context);
    }

    public void startLightning() {
        stopLightning();
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopLightning() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        position = -1f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (position < 0f) {
            return;
        }
        float band = getWidth() / 3f;
        float x = -band + (getWidth() + band) * position;
        paint.setShader(new LinearGradient(x, 0, x + band, getHeight(),
                new int[]{0x00FFFFFF, 0x88FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(x, 0, x + band, getHeight(), paint);
    }
}
