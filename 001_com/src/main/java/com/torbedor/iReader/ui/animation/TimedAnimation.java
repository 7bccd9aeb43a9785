/*
 * A frame-driven animation clock. A caller arms it with startAt, startNow or startOnNextFrame,
 * then calls advance with the current uptime on every frame. advance turns that time into
 * progress, passes the interpolated value to applyProgress, and reports start, repeat, end and
 * cancel to the listener. The flags endNotified, started, running and finalFramePending make each
 * callback fire once and let advance return true one last time after finishing, so the final frame
 * is drawn. invalidateView and invalidateDrawable wrap advance and request another frame only
 * while it returns true.
 */
package com.torbedor.iReader.ui.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**************************************************************************
 * 说明：仿AniamtionUtil to handle working with TimeAnimators
 **************************************************************************/
 
public abstract class TimedAnimation {
	/**
	 * setRepeatCount stores any negative count as this value.
	 */
	public static final int REPEAT_INFINITE = -1;
	public static final int MODE_RESTART = ValueAnimator.RESTART;
	public static final int MODE_REVERSE = ValueAnimator.REVERSE;
	/**
	 * Sentinels for startTime: START_PENDING takes the time of the next advance call, and
	 * START_NONE makes advance do nothing.
	 */
	public static final int START_PENDING = -1;
	public static final int START_NONE = -2;

	long startDelay;
	long duration;
	Interpolator interpolator;
	AnimationListener listener;
	boolean endNotified = false;
	boolean started = false;
	boolean paused = false;
	boolean reversing = false;
	boolean active = false;
	// Start time is START_NONE until the animation has been started
	long startTime = START_NONE;
	int repeatCount = 0;

	int repeatIteration = 0;

	int repeatMode = MODE_RESTART;
	/**
	 * Cleared when progress reaches 1 and set again on a repeat; advance returns it.
	 */
	private boolean running = true;
	/**
	 * Allows exactly one true return from advance after the run stops, so the end value gets
	 * drawn.
	 */
	private boolean finalFramePending = true;


	public TimedAnimation() {
		initInterpolator();
	}

	/**
	 * This method resets all state and ensures that the animation works as if
	 * it was brand new - just started. IE, it is inactive, running, will start
	 * from the beginning on a reverse, and is on the first iteration.
	 */
	public void reset() {
		/*
		 * Don't call cancel()/end() since that is not what is truly meant by
		 * reset
		 */
		active = false;
		reversing = false;
		repeatIteration = 0;
		running = true;
		finalFramePending = true;
	}

	/**
	 * This method cancels the animation, notifying the listener once if the
	 * animation had started, and stops it from running.
	 */
	public void cancel() {
		if (started) {
			if (!endNotified && listener != null) {
				listener.onAnimationCancel(this);
			}
			endNotified = true;
		}
		// START_NONE makes every later advance return false at once, and clearing
		// finalFramePending drops the extra final frame.
		startTime = START_NONE;
		finalFramePending = false;
		running = false;
		paused = false;
	}

	/**
	 * This method marks a started animation as ended and notifies the listener
	 * once.
	 */
	public void finish() {
		// Unlike cancel, this leaves timing alone; later advance calls still compute frames but
		// cannot report the end again.
		if (started) {
			if (!endNotified) {
				endNotified = true;
				if (listener != null) {
					listener.onAnimationEnd(this);
				}
			}
		}
	}

	/**
	 * This method returns whether the animation is currently active.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * This method resets and activates the animation.
	 */
	public void start() {
		reset();
		active = true;
	}

	public void setInterpolatorFromResource(Context context, int interpolator) {
		setInterpolator(AnimationUtils.loadInterpolator(context, interpolator));
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setStartDelay(long delay) {
		this.startDelay = delay;
	}

	public void setDuration(long duration) {
		// Zero is allowed; advance then jumps straight to progress 1 once the start time is
		// reached.
		if (duration < 0l) {
			throw new IllegalArgumentException("Animation duration cannot be negative");
		}
		this.duration = duration;
	}

	/**
	 * The animation will notify when it is to run the next frame at which point
	 * one should call advance and animate the next frame.
	 */
	public void startAt(long time) {
		// Only arms the clock. active stays false, so the first advance calls start(), which runs
		// reset().
		startTime = time;
		/*
		 * This logic does not quite same as reset() because starts differ
		 * slightly
		 */
		endNotified = false;
		started = false;
		reversing = false;
		repeatIteration = 0;
		running = true;
		paused = true;
	}

	public void startOnNextFrame() {
		startAt(START_PENDING);
	}

	public void startNow() {
		startAt(AnimationUtils.currentAnimationTimeMillis());
	}

	/**
	 * The way a repeatCount reaches its end values.
	 * 
	 * @param repeatMode can be one of MODE_RESTART or MODE_REVERSE
	 */
	public void setRepeatMode(int repeatMode) {
		this.repeatMode = repeatMode;
	}

	/**
	 * Set either to an int count or to REPEAT_INFINITE.
	 */
	public void setRepeatCount(int repeatCount) {
		// For example, -5 is stored as REPEAT_INFINITE.
		this.repeatCount = repeatCount < 0 ? REPEAT_INFINITE : repeatCount;
	}

	public Interpolator getInterpolator() {
		return interpolator;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getDuration() {
		return duration;
	}

	public long getStartDelay() {
		return startDelay;
	}

	public int getRepeatMode() {
		return repeatMode;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	/**
	 * Hook for subclasses. It receives the interpolated value once per advance call whose progress
	 * falls within 0 to 1.
	 */
	protected void applyProgress(float progress) {

	}

	/**
	 * Sets a listener for animation callbacks
	 */
	public void setListener(AnimationListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs from the constructor and only fills in a default when no interpolator exists yet.
	 */
	protected void initInterpolator() {
		if (interpolator == null) {
			interpolator = new AccelerateDecelerateInterpolator();
		}
	}

	public interface AnimationListener {
		void onAnimationStart(TimedAnimation animation);
		void onAnimationEnd(TimedAnimation animation);
		void onAnimationRepeat(TimedAnimation animation);
		void onAnimationCancel(TimedAnimation animation);
	}

	/**
	 * Each call advances to now and, while more frames are due, schedules the next one, so calling
	 * it from drawing keeps the animation going.
	 */
	public void invalidateView(View view){
		if(advance(SystemClock.uptimeMillis())){
			ViewCompat.postInvalidateOnAnimation(view);
		}
	}

	public void invalidateDrawable(Drawable drawable){
		if(advance(SystemClock.uptimeMillis())){
			drawable.invalidateSelf();
		}
	}

	/**
	 * deltaUptimeMillis is used as an absolute uptime: it is compared with startTime and measured
	 * from it.
	 */
	public boolean advance(long deltaUptimeMillis) {
		if (startTime == START_NONE) {
			// Animation has not been started
			return false;
		} else {
			if (startTime == START_PENDING) {
				// A pending start is pinned to this frame's time, so progress here is 0 (or
				// negative during a delay).
				startTime = deltaUptimeMillis;
			}
			if (!isActive()) {
				start();
			}
			long deltaRelativeToStart = deltaUptimeMillis;
			// With start 1000, delay 100, duration 400 and now 1300, progress is 200/400 = 0.5.
			// During the delay, progress is negative, so nothing is applied and no start callback
			// fires.
			deltaRelativeToStart -= getStartTime() + getStartDelay();
			float progress;
			long duration = getDuration();
			if (duration != 0) {
				progress = (float) deltaRelativeToStart / duration;
			} else {
				// With zero duration the run is a jump: progress is 0 before startTime and 1 from
				// then on.
				if (deltaUptimeMillis < startTime) {
					progress = 0f;
				} else {
					progress = 1f;
				}
			}
			boolean done = progress >= 1;
			running = !done;
			// Overshoot is clamped to 1 while the end is still unreported, so the last frame
			// applies exactly the end value; after the end, larger values skip applyProgress.
			if (!endNotified && progress > 1) {
				progress = 1f;
			}
			if (progress >= 0f && progress <= 1f) {
				if (!started) {
					if (listener != null) {
						listener.onAnimationStart(this);
					}
					started = true;
				}
				// In MODE_REVERSE every other iteration runs backward, so 0.3 is applied as 0.7.
				if (reversing) {
					progress = 1f - progress;
				}
				applyProgress(interpolator.getInterpolation(progress));
			}
			if (done) {
				// repeatIteration counts finished repeats, so repeatCount 2 plays the run three
				// times. For REPEAT_INFINITE, the iteration stays 0 and never equals -1, so it
				// repeats forever.
				if (repeatCount == repeatIteration) {
					if (!endNotified) {
						endNotified = true;
						if (listener != null) {
							listener.onAnimationEnd(this);
						}
					}
				} else {
					if (repeatCount > 0) {
						repeatIteration++;
					}
					if (repeatMode == MODE_REVERSE) {
						reversing = !reversing;
					}
					// The next iteration starts at the next advance call, and the start delay
					// applies again from there.
					startTime = START_PENDING;
					running = true;
					if (listener != null) {
						listener.onAnimationRepeat(this);
					}
				}
			}
			// On the frame where the run stops, it returns true once more; after that it returns
			// running, which is false.
			if (!running && finalFramePending) {
				finalFramePending = false;
				return true;
			} else {
				return running;
			}
		}
	}

	/**
	 * This method returns whether the animation has started.
	 * 
	 * @return true if the animation has started; false otherwise
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * @return true if the animation has started and completed
	 */
	public boolean hasEnded() {
		return endNotified;
	}

	/**
	 * @return true if the animation has not started, has ended, or its
	 *         duration has elapsed since the start time
	 */
	public boolean isComplete() {
		long clock = SystemClock.uptimeMillis();
		// Measured from startTime, so the start delay is not counted, and an ended animation
		// always counts as complete.
		return !isStarted() || hasEnded() || clock - startTime >= duration;
	}
}
