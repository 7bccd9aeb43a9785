/*
 * Draws the status icon for one download: setState picks a bitmap for paused, error, finished or
 * waiting, and in the downloading state onDraw instead animates an arrow sliding down onto a
 * bottom bar. One infinitely repeating ValueAnimator drives the arrow by updating arrowOffsetY and
 * invalidating. drawState starts it lazily while downloading, and setState, stopAnimation and
 * detaching cancel it. setAnimDirection can swap in an animator running from 1 to 0, which moves
 * the arrow upward.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * 正在下载状态
 */
public class DownloadingStatusView extends View {

	private Bitmap stateBitmap;
	private Bitmap spareBitmap;
	private Bitmap bottomBitmap;
	private Bitmap arrowBitmap;
	private Bitmap cachedBitmap;
	private int arrowOffsetY;
	// 控件当前状态
	private int state;
	private boolean pressed;
	// 是否需要执行下载动画
	private boolean isDownloading;
	// 动画执行一次的时间 /ms
	private static final int ANIMATION_DURATION = 1200;
	private ValueAnimator animator;
	private boolean reverseDirection;

	/**
	 * None state
	 */
	public static final int STATE_NONE = 0;
	/**
	 * Downloading state
	 */
	public static final int STATE_DOWNLOADING = 1;
	/**
	 * Paused state
	 */
	public static final int STATE_PAUSED = 2;
	/**
	 * Waiting state
	 */
	public static final int STATE_WAITING = 3;
	/**
	 * Error State
	 */
	public static final int STATE_ERROR = 4;
	/**
	 * Finished State
	 */
	public static final int STATE_DOWNLOADED = 5;


	public DownloadingStatusView(Context context) {
		super(context);
		initAnimator();
	}

	public DownloadingStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimator();
	}

	public DownloadingStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAnimator();
	}

	@TargetApi(11)
	private void initAnimator() {
		// Arrow and bar images are loaded here once; setArrowBitmap and setBottomBitmap can
		// replace them.
		arrowBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_downloading_arrow);
		bottomBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_downloading_bottom);
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(ANIMATION_DURATION);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setInterpolator(new DecelerateInterpolator());
		// updateListener is a field initializer, which Java runs before this constructor body, so
		// it is already set when added here.
		animator.addUpdateListener(updateListener);
		state = STATE_NONE;
	}

	private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		@TargetApi(12)
		public void onAnimationUpdate(ValueAnimator animation) {
			// Frames are skipped until a state bitmap exists, because the arrow's travel distance
			// depends on its height.
			if (arrowBitmap != null && stateBitmap != null) {
                float timePercent = animation.getAnimatedFraction();
				// The offset moves linearly with the fraction from -arrowHeight, with the arrow
				// fully above the top, to viewHeight/2 + stateHeight/2, the icon's lower edge;
				// e.g. view 100, arrow 20, icon 30: fraction 0 gives -20, 0.5 gives (int)(-20 +
				// 42.5) = 22, and 1 gives 65.
				arrowOffsetY = (int) (-arrowBitmap.getHeight() + (DownloadingStatusView.this.getHeight() / 2
						+ arrowBitmap.getHeight() + stateBitmap.getHeight() / 2) * timePercent);
				DownloadingStatusView.this.invalidate();
			}
		}
	};

	public void setArrowBitmap(Bitmap arrowBitmap) {
		this.arrowBitmap = arrowBitmap;
	}

	public void setBottomBitmap(Bitmap bottomBitmap) {
		this.bottomBitmap = bottomBitmap;
	}

	public void setStateBitmap(Bitmap stateBitmap) {
		this.stateBitmap = stateBitmap;
	}

	/**
	 * Only true rebuilds the animator, counting 1 down to 0 with the same timing and listener; it
	 * is not started here but on the next downloading draw. False only records the flag and keeps
	 * the current animator.
	 */
	public void setAnimDirection(boolean isReverseDirection) {
		reverseDirection = isReverseDirection;
		if (reverseDirection) {
			if (animator != null) {
				animator.cancel();
			}
			animator = ValueAnimator.ofFloat(1f, 0f);
			animator.setDuration(ANIMATION_DURATION);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setRepeatMode(ValueAnimator.RESTART);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.addUpdateListener(updateListener);
			invalidate();
		}
	}

	public void startAnimation() {
		if (animator != null) {
			animator.start();
		}
	}

	public void stopAnimation() {
		if (animator != null) {
			animator.cancel();
			// The state field is left as it is; clearing isDownloading makes the next draw show
			// the state bitmap instead of restarting the arrow.
			isDownloading = false;
		}
	}

	public void setState(int state) {
		this.state = state;
		isDownloading = false;
		// icon_wait is the fallback for NONE, WAITING, DOWNLOADING and unknown values; while
		// downloading, drawState replaces it with icon_pause.
		int toDraw = R.drawable.icon_wait;
		switch (this.state) {
		case STATE_DOWNLOADING:
			isDownloading = true;
			break;
		case STATE_DOWNLOADED:
			toDraw = R.drawable.icon_downloaded;
			break;
		case STATE_PAUSED:
			toDraw = R.drawable.icon_pause_light;
			break;
		case STATE_ERROR:
			toDraw = R.drawable.icon_download_error;
			break;
		default:
			break;
		}
		// Any state other than downloading stops the arrow animation at once.
		if (!isDownloading && animator != null) {
			animator.cancel();
		}
		stateBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), toDraw);
		invalidate();
	}

	@Override
	@TargetApi(11)
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The animator repeats forever, so it is cancelled when the view leaves the window.
		if (animator != null) {
			animator.cancel();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawState(canvas);
	}

	@TargetApi(11)
	private void drawState(Canvas canvas) {
		if (isDownloading) {
			// Starting here lets the arrow run after setState(STATE_DOWNLOADING) without an
			// explicit startAnimation call.
			if (!animator.isRunning()) {
				animator.start();
			}
			// 以暂停图标的大小确定箭头的绘制区域
			stateBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_pause);
			canvas.save();
			// The clip runs from 15 px down to an eighth of the icon's height above its lower
			// edge, so the arrow vanishes before reaching the bar; e.g. view 100 and icon 40 give
			// a bottom of 50 + 20 - 5 = 65.
			canvas.clipRect(0, 15, getWidth(), (getHeight() / 2 + stateBitmap.getHeight() / 2 - stateBitmap.getHeight() / 8));
			canvas.drawBitmap(arrowBitmap, getWidth() / 2 - arrowBitmap.getWidth() / 2, arrowOffsetY, null);
			canvas.restore();
			// The bar is centred horizontally, with its lower edge on the pause icon's lower edge.
			canvas.drawBitmap(bottomBitmap,
					getWidth() / 2 - bottomBitmap.getWidth() / 2,
					getHeight() / 2 + stateBitmap.getHeight() / 2 - bottomBitmap.getHeight(),
					null);
		} else {
			canvas.drawBitmap(stateBitmap,
					getWidth() / 2 - stateBitmap.getWidth() / 2,
					getHeight() / 2 - stateBitmap.getHeight() / 2,
					null);
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		this.pressed = pressed;
		// postInvalidate rather than invalidate, so a redraw can be requested from any thread.
		postInvalidate();
	}
}
