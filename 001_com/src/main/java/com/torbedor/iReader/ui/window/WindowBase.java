/*
 * A base panel with a title bar at the top and a button bar at the bottom, both inflated from one
 * layout in init. init must run before any other method, because every other method uses the two
 * bar fields it sets. build then shows or hides the bottom bar from the flag that
 * setNeedBottomShow sets, and applies the default background unless one was set. contains treats
 * the gap between the two bars as outside the window. The enter and close animations share the
 * animing flag, so a second request is ignored while one is running.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public abstract class WindowBase extends AbsWindow {
	protected LinearLayout mButtomLayout;
	protected LinearLayout mTitleBarLayout;
	private int buttomBackgroundRes;
	private boolean needBottomShow = true;

	public WindowBase(Context context) {
		super(context);
	}

	public WindowBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns false only when y is strictly between the title bar height (0 when hidden) and the
	 * bottom bar's top plus its top padding. For example, with a 100px title bar and the bottom
	 * bar at 1500 with 10 padding, y=800 gives false and y=50 or y=1510 give true.
	 */
	protected boolean contains(float x, float y) {
		int sH = 0;
		if (mTitleBarLayout.getVisibility() == VISIBLE)
			sH = mTitleBarLayout.getMeasuredHeight();
		int eH = mButtomLayout.getTop() + mButtomLayout.getPaddingTop();
		if (y > sH && y < eH)
			return false;
		return true;
	}

	protected void init(Context context) {
		super.init(context);
		mInflater.inflate(R.layout.window_base, this, true);
		mTitleBarLayout = (LinearLayout) findViewById(R.id.window_title_bar);
		mButtomLayout = (LinearLayout) findViewById(R.id.window_buttom_bar);
	}

	public void build(int eventWhich) {
		super.setWillNotDraw(false);
		super.build(eventWhich);
		// This overrides any visibility set earlier by addButtom, so a bar filled before build
		// stays hidden when needBottomShow is false.
		mButtomLayout.setVisibility(needBottomShow ? VISIBLE : GONE);
		addBottomBackground();
	}

	/** Whether build shows the bottom bar; set before build. */
	public void setNeedBottomShow(boolean needBottomShow) {
		this.needBottomShow = needBottomShow;
	}

	public boolean isScreenPortrait() {
		return Util.isScreenPortrait();
	}

	protected void addBottomBackground() {
		// A value of 0 means setButtomBackground was never called with a real resource, so the
		// default menu color is used.
		if (buttomBackgroundRes == 0)
			mButtomLayout.setBackgroundColor(APP.getResources()
					.getColor(R.color.read_menu_bg));
	}

	protected void addBottomBackground(View v) {
		if (buttomBackgroundRes == 0)
			v.setBackgroundColor(APP.getResources().getColor(
					R.color.read_menu_bg));
	}

	public boolean animing = false;

	public void onEnterAnimation() {
		if (animing)
			return;
		// Only the listener below clears this flag at the end of the animation. Until then, both
		// enter and close calls return early.
		animing = true;
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.options_panel_enter);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animing = false;
			}
		});
		onStartButtomAnimation(anim);
	}

	@Override
	public void onCloseAnimation() {
		if (animing)
			return;
		// No listener created here clears animing. The close animation gets mAnimationListener
		// attached in onCloseButtomAnimation instead.
		animing = true;
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.options_panel_exit);
		onCloseButtomAnimation(anim);
	}

	public void setTitleBarBackground(int resId) {
		mTitleBarLayout.setBackgroundResource(resId);
	}

	public void setButtomBackground(int resId) {
		buttomBackgroundRes = resId;
		mButtomLayout.setBackgroundResource(resId);
	}

	public void addButtom(View v) {
		// An index of -1 makes the ViewGroup append the view after the existing children.
		addButtom(v, -1);
	}

	public void addButtom(View v, int index) {
		mButtomLayout.setVisibility(VISIBLE);
		mButtomLayout.addView(v, index);
	}

	public void addTitleBar(View v) {
		mTitleBarLayout.setVisibility(VISIBLE);
		// Any previous title content, including an earlier shadow strip, is replaced.
		mTitleBarLayout.removeAllViews();
		mTitleBarLayout.addView(v);
	}

	public void addTitleBar(View v, LinearLayout.LayoutParams lp) {
		mTitleBarLayout.setVisibility(VISIBLE);
		mTitleBarLayout.removeAllViews();
		mTitleBarLayout.addView(v, lp);
		// Adds a strip of dp_6 height under the title view, with a gradient from the first color
		// at the top to fully transparent (0) at the bottom. Only this two-argument overload adds
		// the strip.
		if (isNeedShadow()) {
			int[] colors = new int[2];
			colors[0] = 0x19000000;
			colors[1] = 0;
			GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					colors);
			View bottom = new View(getContext());
			bottom.setBackgroundDrawable(g);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					APP.getResources().getDimensionPixelSize(R.dimen.dp_6));
			mTitleBarLayout.addView(bottom, lp1);
		}
	}

	protected void onStartTitleAnimation(Animation anim) {
		mTitleBarLayout.startAnimation(anim);
	}

	protected void onCloseTitleAnimation(Animation anim) {
		mTitleBarLayout.startAnimation(anim);
	}

	protected void onStartButtomAnimation(Animation anim) {
		mButtomLayout.startAnimation(anim);
	}

	protected void onCloseButtomAnimation(Animation anim) {
		anim.setAnimationListener(mAnimationListener);
		mButtomLayout.startAnimation(anim);
	}

	@Override
	public View getBottomView() {
		return mButtomLayout;
	}

	public View getTopView() {
		return mTitleBarLayout;
	}

	/**
	 * Subclasses override this to return false and drop the shadow strip that addTitleBar adds.
	 */
	protected boolean isNeedShadow() {
		return true;
	}
}
