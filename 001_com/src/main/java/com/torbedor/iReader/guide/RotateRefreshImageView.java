/*
 * Spins its image about its centre, one full turn per 400 ms, repeating until stopped.
 * startRefresh starts the repeating animation, whose frames write rotation and invalidate the
 * view. stopRefresh only sets a flag; onDraw then clears the animation on the first frame where
 * the rotation is exactly 0 or 1, so the image stops upright rather than mid-turn.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * @Description: Refresh旋转按钮
 */
public class RotateRefreshImageView extends ImageView
{
    private RefreshAnimation animation;
    
    private float rotation;

    /**
     * True means a stop has been requested; startRefresh resets it to false.
     */
    private boolean spinning = false;

    public RotateRefreshImageView(Context context)
    {
        super(context);
        initAnimation();
    }

    public RotateRefreshImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAnimation();
    }
    
    private void initAnimation()
    {
        animation = new RefreshAnimation();
        animation.setDuration(400);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The canvas is rotated before super.onDraw, so the image itself is drawn turned, for
        // example rotation 0.25 gives 90 degrees.
        canvas.rotate(rotation * 360, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
        if (spinning)
        {
            // Exact comparisons: the spin stops only on a frame whose fraction is exactly 0 or 1.
            if (rotation == 0 || rotation == 1)
            {
                clearAnimation();
            }
        }
    }

    public void startRefresh()
    {
        spinning = false;
        startAnimation(animation);
    }

    public void stopRefresh()
    {
        spinning = true;
    }

    private class RefreshAnimation extends Animation
    {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
            setRepeatMode(RESTART);
            setRepeatCount(INFINITE);
            // A linear interpolator keeps the spin at constant speed through each 400 ms turn.
            setInterpolator(new LinearInterpolator());
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // The fraction of the current turn, read by onDraw for the angle and the stop check.
            rotation = interpolatedTime;
            invalidate();
        }
    }
}
