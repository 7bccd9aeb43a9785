/*
 * Builds a loading screen in code: a coloured book, a circle below it, a page-flip frame animation
 * above the circle, and two lines of text. startLoop plays one hop: the book moves up to 70 dp and
 * back while the circle scales on both axes. When that set ends, LoopEndListener counts the loop,
 * starts the page-flip frames, and calls startLoop again, so the hops repeat until stopLoop sets
 * stopped. The first hop lasts 480 ms with its own curve, later ones 640 ms, and the book colour
 * cycles through four backgrounds by loopCount.
 */
package com.torbedor.iReader.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**************************************************************************
 * 说明：加载loading
 **************************************************************************/
public class LoadingLayout extends RelativeLayout {

	private TextView titleView;
	private TextView subtitleView;
	
	/**
	 * Starts INVISIBLE and is shown the first time a loop ends.
	 */
	private ImageView frameView;
	
	/**
	 * 底部父亲
	 */
	private View bookView;
	/**
	 * 底部圆
	 */
	private ImageView circleView;

	/**
	 * 记录动画运行的次数，第0次播放第1套，之后播放第2套
	 */
	private int loopCount;

	/**
	 * 动画
	 */
	private AnimatorSet animatorSet;
	/**
	 * End 监听
	 */
	private Animator.AnimatorListener endListener;
	/**
	 * 属性动画的通用参数设置
	 */
	private float[] translateYValues;
	/**
	 * Circle scale range 0.2 to 1.0, used on both axes but through a different interpolator per
	 * axis.
	 */
	private float[] scaleValues;

	/**
	 * 控制播放动画，true 不播放，false 播放动画
	 */
	private boolean stopped;
	
	/**
	 * 书翻页动画
	 */
	private AnimationDrawable frameAnimation;

	public LoadingLayout(Context context) {
		this(context, null);
	}

	public LoadingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
		initValues();
		initEndListener();
	}

	private void initEndListener() {
		endListener = new LoopEndListener();
	}

	/**
	 * Checking stopped first matters because cancelling an Animator also delivers onAnimationEnd,
	 * which would otherwise start a new loop right after stopLoop.
	 */
	private class LoopEndListener extends AnimatorListenerAdapter {
		@Override
		public void onAnimationEnd(Animator animation) {
			if (stopped)
				return;
			loopCount++;
			startFrameAnimation();
			startLoop();
		}
	}

	private void initViews(Context context) {
		// 57×71 dp in pixels, rounded by adding 0.5 before the cast: density 3 gives 171×213.
		int width = (int) (57 * getResources().getDisplayMetrics().density + 0.5f);
		int height = (int) (71 * getResources().getDisplayMetrics().density + 0.5f);

		// 底得父亲
		bookView = new View(context);
		RelativeLayout.LayoutParams rl = new LayoutParams(width, height);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		bookView.setLayoutParams(rl);
		bookView.setBackgroundResource(R.drawable.loading_book_orangle);
		// The circle and title use this id to sit BELOW the book; the circle's id in turn places
		// the page frame ABOVE the circle.
		bookView.setId(R.id.loading_book_id);

		// 底得圆
		circleView = new ImageView(context);
		RelativeLayout.LayoutParams rl0 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl0.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rl0.addRule(RelativeLayout.BELOW, R.id.loading_book_id);
		circleView.setLayoutParams(rl0);
		circleView.setBackgroundResource(R.drawable.loading_bottom_circle);
		circleView.setId(R.id.loading_circle_id);
		
		//翻页
		frameView = new ImageView(context);
		frameView.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams rlPage = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlPage.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rlPage.addRule(RelativeLayout.ABOVE, R.id.loading_circle_id);
		frameView.setLayoutParams(rlPage);
		frameView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.select_book_loading_frame));
		// The background must be an AnimationDrawable for this cast; the reference is kept so the
		// frames can be started and stopped later.
		frameAnimation = (AnimationDrawable) frameView.getBackground();

		// 立看标题
		titleView = new TextView(context);
		RelativeLayout.LayoutParams rl1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rl1.addRule(RelativeLayout.BELOW, R.id.loading_book_id);
		titleView.setLayoutParams(rl1);
		titleView.setText("立看");
		titleView.setTextColor(context.getResources().getColor(R.color.font_black222));
		titleView.setTextSize(24);
		int paddingTop = Util.dipToPixel(APP.getAppContext(), 24);
		titleView.setPadding(0, paddingTop, 0, 0);
		titleView.setId(R.id.loading_title_id);
		
		// 立看副标题
		subtitleView = new TextView(context);
		RelativeLayout.LayoutParams rl2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rl2.addRule(RelativeLayout.BELOW, R.id.loading_title_id);
		subtitleView.setLayoutParams(rl2);
		subtitleView.setText("开启极致阅读时代");
		subtitleView.setTextSize(16);
		subtitleView.setTextColor(context.getResources().getColor(R.color.font_black222));
		int paddingSubtile = Util.dipToPixel(APP.getAppContext(), 14);
		subtitleView.setPadding(0, paddingSubtile, 0, 0);
		// Centres the group of children in this layout. Children are then added in order, so later
		// ones draw over earlier ones where they overlap.
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		// 父亲加子View

		addView(bookView);
		addView(circleView);
		addView(frameView);
		addView(titleView);
		addView(subtitleView);
	}

	private void initValues() {
		translateYValues = new float[2];
		translateYValues[0] = 0;
		// A negative translation moves the book up: 70 dp is 210 px at density 3.
		translateYValues[1] = -Util.dipToPixel(APP.getAppContext(), 70);

		scaleValues = new float[2];
		scaleValues[0] = 0.2f;
		scaleValues[1] = 1.0f;

	}

	/**
	 * Indexes for loopCount % 4; for example, loopCount 5 gives 1, the yellow book.
	 */
	private static final int COLOR_ORANGE = 0;
	private static final int COLOR_YELLOW = 1;
	private static final int COLOR_GREEN = 2;
	private static final int COLOR_BLUE = 3;

	/**
	 * 执行动画
	 */
	public void startLoop() {
		// 0,1,2,3,0,1,2,3
		switch (loopCount % 4) {
		case COLOR_ORANGE:
			bookView.setBackgroundResource(R.drawable.loading_book_orangle);
			break;
		case COLOR_YELLOW:
			bookView.setBackgroundResource(R.drawable.loading_book_yellow);
			break;
		case COLOR_GREEN:
			bookView.setBackgroundResource(R.drawable.loading_book_green);
			break;
		case COLOR_BLUE:
			bookView.setBackgroundResource(R.drawable.loading_book_blue);
			break;
		}

		// A new set each run; when the listener calls here, the previous set has already ended.
		animatorSet = new AnimatorSet();
		// Both branches play the same three animators and differ only in duration;
		// createTranslateAnimator checks loopCount==0 on its own to pick its curve.
		if (loopCount == 0)
		{
			animatorSet.setDuration(480);
			animatorSet.playTogether(createTranslateAnimator(bookView),createScaleXAnimator(),createScaleYAnimator());
		} else {
			animatorSet.setDuration(640);
			animatorSet.playTogether(createTranslateAnimator(bookView),createScaleXAnimator(),createScaleYAnimator());
		}

		animatorSet.start();
		// The listener is added after start(), but the set ends on a later frame, so it still
		// receives the end.
		animatorSet.addListener(endListener);
	}

	/**
	 * scaleY stays at full size for the first 0.375 of the run, then dips and recovers.
	 */
	private Animator createScaleYAnimator() {
		ObjectAnimator anim = ObjectAnimator.ofFloat(circleView, "scaleY", scaleValues);
		anim.setInterpolator(new HoldThenDropInterpolator());
		return anim;
	}

	/**
	 * scaleX starts at full size, shrinks to about 0.2 around three quarters through, and grows
	 * back by the end.
	 */
	private Animator createScaleXAnimator() {
		ObjectAnimator anim = ObjectAnimator.ofFloat(circleView, "scaleX", scaleValues);
		anim.setInterpolator(new SpringOvershootInterpolator());
		return anim;
	}

	/**
	 * Both curves end near 0, so each run is one hop up and back down. The first run's curve
	 * starts at 0.15, which puts the book about 10.5 dp up at its first frame.
	 */
	private Animator createTranslateAnimator(View target) {
		ObjectAnimator anim = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, translateYValues);
		if (loopCount == 0) {
			anim.setInterpolator(new SoftLandingInterpolator());
		} else {
			anim.setInterpolator(new FourSegmentBounceInterpolator());
		}
		return anim;
	}

	/**
	 * Sets stopped before cancelling, so the end callback that cancel produces does not restart
	 * the loop; removing the listeners stops this set from reporting anything more.
	 */
	public void stopLoop() {
		stopped = true;
		if (animatorSet != null) {
			animatorSet.cancel();
			animatorSet.removeAllListeners();
		}
		
		if(frameAnimation != null)
		{
			frameAnimation.stop();
		}
	}

	private void startFrameAnimation()
	{
		// Starts only when not already running, so the frames begin at the first loop end and
		// later loop ends leave them alone while they run.
		if(frameAnimation != null && !frameAnimation.isRunning())
		{
			frameView.setVisibility(View.VISIBLE);
			frameAnimation.start();
		}
	}
}
