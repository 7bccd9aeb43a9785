/*
 * The base for the guide popups. Each constructor passes its content view to initPopup, which
 * makes the window fill its parent, take no focus, ignore outside touches and draw a translucent
 * black backdrop. The animated flag held here is read by subclasses, such as AnimatedPopupWindow,
 * when they are shown. The static helper inflates a layout with no parent view.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public abstract class BasePopupWindow extends PopupWindow {
	// 设置动画
	protected boolean animated;

	public BasePopupWindow(View contentView) {
		super(contentView);
		initPopup(contentView);
	}

	public BasePopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		initPopup(contentView);
	}

	public BasePopupWindow(View contentView, int width, int height,
			boolean focusable) {
		super(contentView, width, height, focusable);
		initPopup(contentView);
	}

	@SuppressWarnings("deprecation")
	protected void initPopup(View contentView) {
		this.setContentView(contentView);
		this.setFocusable(false);
		this.setOutsideTouchable(false);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#8c000000")));
	}

	@Override
	public void setTouchInterceptor(View.OnTouchListener touchInterceptor) {
		super.setTouchInterceptor(touchInterceptor);
	}

	public boolean getAnimated() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public static View inflateView(Context context, int id) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the layout's root layout parameters are not applied to the returned
		// view.
		View v = inflater.inflate(id, null);
		return v;
	}
}
