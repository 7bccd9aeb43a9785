/*
 * Draws a black night-mode overlay over its children and can fade it in or out. At full strength
 * the overlay is black at 60% opacity (alpha 153). startNightAnim drives nightAlpha from 0 to 1 or
 * from 1 to 0 over 200 ms. While that animation runs, dispatchDraw uses nightAlpha; otherwise it
 * follows the night flag in the general config. Each draw also adjusts the navigation bar colour
 * when the night flag differs from the one seen at the last draw. onAnimating holds back child
 * invalidation during outside animations.
 */
package com.torbedor.iReader.View.box;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.View.box.listener.NightModeListener;
import com.torbedor.iReader.ui.fragment.base.OnAnimatingListener;

public class NightShadowFrameLayout extends FrameLayout implements NightModeListener, OnAnimatingListener {
	private Paint nightPaint;
	/**
	 * Fade progress in 0..1, multiplied by the 0.6 opacity when drawing.
	 */
	private float nightAlpha;
	private boolean animateForward = true;
	private boolean nightAnimating = false;
	/**
	 * Generation counter: only the end of the most recent animation may clear nightAnimating.
	 */
	private int animationId;
	/**
	 * Starts null so the first draw always adjusts the navigation bar.
	 */
	private Boolean lastNightMode = null;
	private boolean nightEnabled;
	private boolean suppressInvalidate=false;

	public NightShadowFrameLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public NightShadowFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public NightShadowFrameLayout(Context context) {
		super(context);
		initView();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Turning this off hides the overlay even in night mode; the navigation-bar adjustment in
	 * dispatchDraw still runs.
	 */
	public void setSwitch(boolean isOn) {
		nightEnabled = isOn;
	}

	private void initView() {
		lastNightMode = null;
		nightEnabled = true;
		nightPaint = new Paint();
		nightPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		nightPaint.setColor(Color.argb(Math.round(255 * 0.6F), 0, 0, 0));
		nightAlpha = 1;
		animateForward = true;
		nightAnimating = false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (nightEnabled
				&& (nightAnimating || ConfigMgr.getInstance()
						.getGeneralConfig().mEnableNight)) {
			// Alpha = round(255 × strength × 0.6). Example: nightAlpha 0.2 mid-fade → round(30.6)
			// = 31. Outside a fade, night mode gives 153.
			nightPaint.setColor(Color.argb(
					Math.round(255
							* (nightAnimating ? nightAlpha
									: (ConfigMgr.getInstance()
											.getGeneralConfig().mEnableNight ? 1
											: 0)) * 0.6F), 0, 0, 0));
			canvas.drawRect(0, 0, getWidth(), getHeight(), nightPaint);
		}

		// Both sides are boxed through Boolean.valueOf's cached instances, so != acts as a value
		// comparison; null never equals them.
		if (lastNightMode != Boolean.valueOf(ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
			SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
			lastNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		}
	}

	@Override
	public void startNightAnim(boolean animateForward) {
		// The id is captured before the listener is created, so an older animator finishing late
		// sees a mismatch and leaves nightAnimating set.
		final int id = ++animationId;
		nightAnimating = true;
		this.animateForward = animateForward;

		clearAnimation();
		ValueAnimator transAnimation = ValueAnimator
				.ofFloat(new float[] { 0, 1 });
		transAnimation.setDuration(200);
		transAnimation.addListener(new AnimatorListenerAdapter() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (id == animationId) {
					nightAnimating = false;
				}
			}

		});

		transAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			{
				if (Boolean.FALSE) {
					System.out.println(Predicate.class);
				}
			}

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Direction is read from the field on each frame. Fading backward maps 0→1 onto
				// alpha 1→0.
				if (NightShadowFrameLayout.this.animateForward) {
					NightShadowFrameLayout.this.nightAlpha = ((Float) animation
							.getAnimatedValue()).floatValue();
				} else {
					NightShadowFrameLayout.this.nightAlpha = 1 - ((Float) animation
							.getAnimatedValue()).floatValue();
				}
				// postInvalidate is used so the redraw is scheduled through the view's message
				// queue.
				postInvalidate();
			}
		});

		transAnimation.start();
	}
	
	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		if(suppressInvalidate){
			return null;
		}
		return super.invalidateChildInParent(location, dirty);
	}

	@Override
	public void onAnimating(boolean animating) {
		suppressInvalidate=animating;
		if(!suppressInvalidate){
			if (getChildCount() > 0) {
				ViewCompat.postInvalidateOnAnimation(getChildAt(0));
			}
			ViewCompat.postInvalidateOnAnimation(this);
		}
		
	}
}
