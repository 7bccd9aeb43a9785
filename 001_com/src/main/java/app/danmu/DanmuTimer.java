/*
 * Wraps a PausableAnimator running linearly from 0 to 1 over Integer.MAX_VALUE ms as an open-ended
 * clock. Each update passes the current play time in ms to the FrameListener. start resumes a
 * paused animator or starts an idle one, and restart cancels and starts again from zero. pause and
 * reset drop the listener, so the next start or restart supplies one.
 */
package app.danmu;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import app.util.media.PausableAnimator;

class DanmuTimer {

	/**
	 * Integer.MAX_VALUE ms is about 24.8 days, so in practice the animator keeps running until it
	 * is cancelled or paused.
	 */
	private static final long MAX_DURATION = Integer.MAX_VALUE;

	private FrameListener listener;

	private PausableAnimator animator;

    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator pausableAnimator) {
			if (listener != null) {
				listener.onFrame(pausableAnimator.getCurrentPlayTime());
			}
		}
	};

	DanmuTimer(long delay) {
		animator = PausableAnimator.createFloatAnimator(new float[]{0f, 1f});
		animator.setDuration(MAX_DURATION);
		animator.setStartDelay(delay);
		animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(updateListener);
	}

	public void start(FrameListener listener) {
		// A listener is adopted only when none is held; a different one passed while one is set is
		// ignored.
		if (this.listener == null) {
			this.listener = listener;
		}

		if (animator.isPaused()) {
			animator.resume();
		} else if (!animator.isStarted()) {
			animator.start();
		}
	}

	public void restart(FrameListener listener) {
		animator.cancel();
		// The constructor's delay applies to the first start only; after any restart, later starts
		// have no delay.
		animator.setStartDelay(0);
		if (this.listener == null) {
			this.listener = listener;
		}
		animator.start();
	}

	public boolean isRunning() {
		return animator.isRunning();
	}

	public boolean isPaused() {
		return animator.isPaused();
	}

	public void pause() {
		if (!animator.isPaused()) {
			animator.pause();
			// With the listener cleared, updates are no longer forwarded until start or restart
			// sets one again.
			listener = null;
		}
	}

	public void stop() {
		animator.cancel();
	}

	public void reset() {
		animator.cancel();
		listener = null;
	}

	// -----------------------
	// setter
	// -----------------------

	public void setListener(FrameListener listener) {
		this.listener = listener;
	}

	public interface FrameListener {
		void onSpeedChanged(float newSpeed);

		void onFrame(long animationFrameTime);

		void onScaleChanged(float newScale);
	}
}
