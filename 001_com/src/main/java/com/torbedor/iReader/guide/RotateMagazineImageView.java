/*
 * Rotates its image about its centre by up to 180 degrees over 300 ms. showMagazine runs the
 * rotation from 0 to 180 degrees and hideMagazine runs it back from 180 to 0. The reversed flag,
 * set before the animation starts, is read on each frame to pick the direction. The rotation field
 * keeps its last value when the animation ends, so the image stays at its final angle.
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
* @Description:  Magazine打开图片
*/
public class RotateMagazineImageView extends ImageView
{
	private MagazineAnimation animation;

	private float rotation;
	
	private boolean reversed = false;
	
	public RotateMagazineImageView(Context context)
	{
		super(context);
		initAnimation();
	}
	
	public RotateMagazineImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAnimation();
	}
	
	private void initAnimation()
	{
	    animation = new MagazineAnimation();
	    animation.setDuration(300);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// The canvas turns before super.onDraw, so the image itself is drawn rotated; rotation 0.5
		// gives 90 degrees.
		canvas.rotate(rotation * 180, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
	}
	
	public void showMagazine()
	{
	    reversed = true;
	    // Cancelling any running animation makes each call restart from the beginning in the new
	    // direction.
	    clearAnimation();
	    startAnimation(animation);
	}
	
	public void hideMagazine()
    {
	    reversed = false;
	    clearAnimation();
        startAnimation(animation);
    }
	
	private class MagazineAnimation extends Animation
	{
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
            // A linear interpolator gives a constant turning speed over the whole 300 ms.
            setInterpolator(new LinearInterpolator());
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            if (reversed)
            {
                rotation = interpolatedTime;
            }
            else
            {
                // Runs the fraction backwards, so hiding goes from 180 degrees back to upright.
                rotation = 1 - interpolatedTime;
            }
            invalidate();
        }
	}
}
