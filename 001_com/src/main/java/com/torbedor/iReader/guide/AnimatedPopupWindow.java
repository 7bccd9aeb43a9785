/*
 * A popup that starts a frame animation after it is shown, but only when the base class's animated
 * flag is on. It looks the animation up inside its own content view by the id given to setResId.
 * Every show path (at a location or as a drop-down, with or without offsets) runs
 * startFrameAnimation after the window is shown. Exceptions thrown while showing at a location or
 * while dismissing are logged, not propagated.
 */
package com.torbedor.iReader.guide;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.tools.LOG;

public class AnimatedPopupWindow extends BasePopupWindow {
	public AnimatedPopupWindow(View contentView) {
		super(contentView);
		// The content view itself is kept here, because startFrameAnimation searches it for the
		// animated image; it is unrelated to the anchor parameter of showAsDropDown.
		anchor = contentView;
	}

	public AnimatedPopupWindow(View contentView, int width, int height) {
		super(contentView, width, height);
		anchor = contentView;
	}

	public AnimatedPopupWindow(View contentView, int width, int height,
			boolean focusable) {
		super(contentView, width, height, focusable);
		anchor = contentView;
	}

	private View anchor;
	private int resId;
	public int pageIndex;

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		try {
			super.showAtLocation(parent, gravity, x, y);
			startFrameAnimation();
			
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	@Override
	public void showAsDropDown(View anchor) {
		super.showAsDropDown(anchor);
		startFrameAnimation();
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		super.showAsDropDown(anchor, xoff, yoff);
		startFrameAnimation();
	}

	private void startFrameAnimation() {
		if (animated) {
			// Precondition: setResId must name an ImageView in the content view whose background
			// is an AnimationDrawable, or the lookup or either cast fails.
			ImageView animator = (ImageView) anchor.findViewById(resId);
			final AnimationDrawable frameAnimation = (AnimationDrawable) animator
					.getBackground();
			// Starting is posted to the view's queue, so it runs after the current show call has
			// returned rather than inside it.
			animator.post(new Runnable() {
				@Override
				public void run() {
					frameAnimation.start();
				}
			});
		}
	}

	@Override
	public void setTouchInterceptor(View.OnTouchListener touchInterceptor) {
		super.setTouchInterceptor(touchInterceptor);
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

}
