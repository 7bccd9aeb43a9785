package app.util.media;

import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;

import com.android.internal.util.Predicate;

/**
 * This type extends the base animator, it can also pause or resume animation
 * below API 19, where the platform has no native support for it.
 */
public class PausableAnimator extends ValueAnimator {
	/**
	 * On API 19 and above this flag is kept in step, but isPaused reads the platform state
	 * instead.
	 */
	private boolean paused = false;
	private long pausedPlayTime = 0;
	private long lastStartTime = 0;

	public PausableAnimator() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Creates a ValueAnimator object. Use this factory method to create an animator. 
	 * @param values The set of values to animate between.
	 */
	public static PausableAnimator createIntAnimator(int... values){
		PausableAnimator pausableAnimator = new PausableAnimator();
		pausableAnimator.setIntValues(values);
		return pausableAnimator;
	}

	/**
	 * Creates a ValueAnimator object. Use this factory method to create an animator. 
	 * @param values The set of values to animate between.
	 */
	public static PausableAnimator createFloatAnimator(float... values){
		PausableAnimator pausableAnimator = new PausableAnimator();
		pausableAnimator.setFloatValues(values);
		return pausableAnimator;
	}

	/**
	 * Constructs and returns a PausableAnimator that animates between sets of values for 
	 * each property. This variant allows you to specify values for an arbitrary number of 
	 * animated properties
	 * @param values The set of values to animate between.
	 */
	public static PausableAnimator createHolderAnimator(PropertyValuesHolder... values){
		PausableAnimator pausableAnimator = new PausableAnimator();
		pausableAnimator.setValues(values);
		return pausableAnimator;
	}
	

	/**
	 * Constructs and returns a PausableAnimator that animates between Object values. A single
	 * value implies that that value is the one being animated to. However, this is not typically useful in a 
	 * PausableAnimator object because there is no way for the object to obtain the starting values for the aninmation.
	 * @param evaluator A TypeEvaluator to be used to calculate animated values.
	 * @param values The set of values to animate between.
	 */
	public static PausableAnimator createObjectAnimator(TypeEvaluator evaluator, Object... values){
		PausableAnimator pausableAnimator = new PausableAnimator();
		pausableAnimator.setObjectValues(values);
		// The evaluator is set after the values because ValueAnimator only applies an evaluator to
		// values it already holds.
		pausableAnimator.setEvaluator(evaluator);
		return pausableAnimator;
	}


	@Override
	public void start() {
		//这里其实没有特殊的处理
		super.start();

	}
	
	@Override
	public boolean isPaused() {
		//API 19及以上版本支持isPaused()方法
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return super.isPaused();
		} else {
			return paused;
		}
	}

	@Override
	public void pause() {
		// A second pause is ignored, so the stored play time is not overwritten.
		if (!isPaused()) {
			//API 19及以上系统自带有pause()方法，可以直接调用
			//API 19以下的版本记下播放位置后取消动画来实现暂停
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				super.pause();
				paused = true;
			} else {
				paused = true;
				// Read before cancel(), which stops the run.
				pausedPlayTime = getCurrentPlayTime();
				// Listeners receive this as a cancel and end, not as a pause.
				cancel();
			}
		}
	}
	
	@Override
	public void resume() {
		//API 19及以上版本自带有resume()
		//API 19以下重新开始并跳到暂停时的位置
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			super.resume();
			paused = false;
		} else {
			// Resuming an animator that is not paused does nothing below API 19.
			if (paused) {
				// The start delay is cleared so playback continues at once; it stays cleared for
				// any later start().
				setStartDelay(0);
				start();
				// Seeking must follow start(), which begins again from zero.
				setCurrentPlayTime(pausedPlayTime);
			}
		}
		// Cleared on every path, even when nothing was paused.
		paused = false;
	}
	

}
