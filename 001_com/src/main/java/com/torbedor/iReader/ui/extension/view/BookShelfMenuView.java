/*
 * Draws one bitmap below a band of height menuHeight starting at menuY, and animates it by
 * rotating it up to 180 degrees and scrolling the view upward by up to menuHeight. setData places
 * the band and bitmap, and startAnim or endAnim replays one shared animation whose direction comes
 * from the animating flag. Each animation frame writes animProgress and redraws. Touches above the
 * bitmap fall through unless an animation is under way, and a listener is told when the reverse
 * run reaches its last frame.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.window.BookShelfWindowMenu;

public class BookShelfMenuView extends View {

	private float menuHeight;
	private float menuY;
	/**
	 * At 0 the bitmap is drawn upright and unscrolled, and at 1 it is turned 180 degrees and
	 * scrolled up by menuHeight. The overshoot interpolator can briefly push it past 1 on the way
	 * out, or below 0 on the way back.
	 */
	private float animProgress = 0;
	private Paint paint;
	private Bitmap bitmap;
	private boolean animating = false;
	private MenuAimation menuAnimation = new MenuAimation();
	private IMenuAnimEndListener animEndListener;

	public static final int DURATION = 250;

	public BookShelfMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
	}

	public BookShelfMenuView(Context context) {
		super(context);
		initResources();
	}

	private void initResources() {
		paint = new Paint();
		// Default height used until setData supplies one.
		menuHeight = BookShelfWindowMenu.MENU_ITEM_HEIGHT * 2;
		BitmapDrawable drawable = (BitmapDrawable) APP.getResources().getDrawable(R.drawable.menu_open);
		bitmap = drawable.getBitmap();
	}

	public void setData(float y, float height, Bitmap bitmap) {
		this.menuY = y;
		this.menuHeight = height;
		this.bitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The pivot is half a width below the bitmap's top edge. For example, with progress 0.5,
		// width 100, menuY 0 and height 80, the canvas turns 90 degrees about (50, 130) and the
		// view scrolls up by 40.
		canvas.rotate(animProgress * 180, getWidth() / 2, menuY + menuHeight + (getWidth() / 2));
		scrollTo(0, (int) (menuHeight * animProgress));
		canvas.drawBitmap(bitmap, 0, menuY + menuHeight, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While idle, a touch above the bitmap's top returns false so it reaches the views
		// beneath. While animating, every touch gets default handling.
		if (animating || event.getY() >= menuY + menuHeight) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	public void startAnim() {
		animating = true;
		startAnimation(menuAnimation);
	}

	/**
	 * Clearing the flag before restarting makes applyTransformation run progress from 1 back to 0.
	 * Because the flag is read on every frame, calling this mid-open reverses direction.
	 */
	public void endAnim() {
		animating = false;
		startAnimation(menuAnimation);
	}

	public void refreshTheme() {
		BitmapDrawable drawable = (BitmapDrawable) APP.getResources().getDrawable(R.drawable.menu_open);
		bitmap = drawable.getBitmap();
		invalidate();
	}

	public class MenuAimation extends Animation {

		public MenuAimation() {
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);

			setDuration(DURATION);
			setInterpolator(new OvershootInterpolator(1.5f));
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (animating) {
				animProgress = interpolatedTime;
			} else {
				animProgress = 1 - interpolatedTime;
				// The listener fires only on the closing run, and only on a frame whose
				// interpolated time is exactly 1.0.
				if (animEndListener != null && interpolatedTime == 1.0f) {
					animEndListener.onEnimationEnd();
				}
			}
			invalidate();
		}

	}

	public void setIAnimationListener(IMenuAnimEndListener listener) {
		animEndListener = listener;
	}

	/**
	 * 动画结束接口
	 */
	public interface IMenuAnimEndListener {
		/**
		 * 动画结束
		 */
		void onEnimationEnd();
	}
}
