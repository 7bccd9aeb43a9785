/*
 * Extends a list with two pull effects. Dragging down at the top moves the whole list through
 * translationY, capped at paddingTop; dragging up at the bottom scrolls the view past its content
 * with damping. Raw-Y deltas are tracked in dispatchTouchEvent and applied in onTouchEvent. On
 * release, an OverScrollRunnable animates the translation back to paddingTop or the scroll back to
 * zero. A fling that runs past the end reads the base list's fling velocity by reflection and
 * starts a bounded over-fling. The custom effects, including the background drawn below the last
 * row, stay on unless scrollMode is OVER_SCROLL_NEVER.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Px;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListView;
import android.widget.OverScroller;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Method;

public class OverScrollListView extends ListView {
	private OverScroller scroller;
	private Object scrollerY;
	private Object flingRunnable;

	private Method endFlingMethod;
	private Method startFlingMethod;
	private Method startOverflingMethod;

	private OverScrollRunnable scrollRunnable;
	private Interpolator interpolator;
	/**
	 * Compared against OVER_SCROLL_NEVER. Its default of 0 equals OVER_SCROLL_ALWAYS, so the
	 * custom over-scroll is active until setScrollMode(OVER_SCROLL_NEVER) is called.
	 */
	private int scrollMode;
	/**
	 * Resting translationY of the list. Pull-down translation is capped at this value and animated
	 * back to it on release.
	 */
	private int paddingTop;
	private int lastRawY;
	/**
	 * Raw Y of the previous event minus the current one, so a positive value means the finger
	 * moved up. Raw coordinates keep it unaffected by the list's own translation.
	 */
	private int deltaY;
	/**
	 * Half of the base measured height. dampenDelta uses it as the over-scroll distance at which
	 * drag resistance becomes total.
	 */
	private float halfHeight;
	private boolean isTouchReleased;
	private Drawable overScrollBackground;

	public OverScrollListView(Context context) {
		super(context);
		init();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public OverScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public OverScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	private void init() {
		interpolator = new DecelerateInterpolator(0.8f);
		scrollRunnable = new OverScrollRunnable();
		// Called before the reflection so that AbsListView has already created the fling runnable
		// read through mFlingRunnable.
		smoothScrollBy(0, 0);
		// Turns off the platform edge glow; the over-scroll here moves the view itself instead.
		setOverScrollMode(OVER_SCROLL_NEVER);
		// Any failure is only logged and leaves the reflected members null. overScrollBy checks
		// scroller for null, and stopFling catches its own invoke failure.
		try {
			flingRunnable = Util.getField(this, "mFlingRunnable");
			startFlingMethod = Util.getMethod(flingRunnable.getClass(), "start", int.class);
			endFlingMethod = Util.getMethod(flingRunnable.getClass(), "endFling");
			scroller = (OverScroller) Util.getField(flingRunnable, "mScroller");
			scrollerY = Util.getField(scroller, "mScrollerY");
			startOverflingMethod = Util.getMethod(flingRunnable.getClass(), "startOverfling");
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
	}

	public boolean isAtTop() {
		int firstVisiblePosition = getFirstVisiblePosition();
		// An empty list counts as being both at the top and at the bottom.
		return getChildCount() == 0
				|| (firstVisiblePosition == 0 && getChildAt(0).getTop() == 0);
	}

	public boolean isAtBottom() {
		int lastVisiblePosition = getLastVisiblePosition();
		return getChildCount() == 0
				|| (lastVisiblePosition == getAdapter().getCount() - 1 && getChildAt(
						getChildCount() - 1).getBottom() == getBottom());
	}

	/**
	 * 停止滚动
	 */
	public void stopFling() {
		try {
			endFlingMethod.invoke(flingRunnable);
		} catch (Exception e1) {
			LOG.E("log", e1.getMessage());
		}
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		boolean isOverScrolled = super.overScrollBy(deltaX, deltaY, scrollX,
				scrollY, scrollRangeX, scrollRangeY, maxOverScrollX,
				maxOverScrollY, isTouchEvent);
		// Runs when the base fling reaches the end while the finger is up and the view is not
		// already over-scrolled. The Y scroller's current velocity then seeds this view's own
		// over-fling.
		if (scroller != null && scrollY == 0 && scrollRangeY == 0
				&& isTouchReleased && getScrollY() == 0
				&& scrollMode != OVER_SCROLL_NEVER) {
			float currVelocity = (Float) Util.getField(scrollerY, "mCurrVelocity");
			scrollRunnable.fling(currVelocity);
		}
		return isOverScrolled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Taken from the base measure, before the height is reduced below.
		halfHeight = getMeasuredHeight() >> 1;
		// The list shrinks by its translation so the translated list ends where the untranslated
		// one did. For example, a measured height of 1000 with a translation of 100 becomes 900.
		setMeasuredDimension(getMeasuredWidth(),
				(int) (getMeasuredHeight() - getTranslationY()));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int rawY = (int) ev.getRawY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			isTouchReleased = false;
			lastRawY = rawY;
			break;
		case MotionEvent.ACTION_MOVE:
			deltaY = lastRawY - rawY;
			lastRawY = rawY;
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isTouchReleased = true;
			// On release, a pending translation is restored first, otherwise the bottom
			// over-scroll. In either case the base class does not receive the event.
			if (getTranslationY() != paddingTop) {
				scrollRunnable.animateTranslation((int) getTranslationY(),
						paddingTop);
				return true;
			}
			if (getScrollY() != 0 && scrollMode != OVER_SCROLL_NEVER) {
				scrollRunnable.animateScroll(getScrollY(), 0);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			isTouchReleased = false;
			// A pull-down at the top, or an existing positive translation, moves the view instead
			// of scrolling the list. The step is capped so the new translation never passes
			// paddingTop: with paddingTop 100, translation 90 and deltaY -30, delta becomes -10
			// and the translation lands on 100.
			if (getTranslationY() != paddingTop
					&& (isAtTop() && deltaY < 0 || getTranslationY() > 0)) {
				int delta = deltaY;
				if (getTranslationY() - deltaY > paddingTop) {
					delta = (int) (getTranslationY() - paddingTop);
				}
				moveTranslation(0, -delta);
				return true;
			}
			// A pull-up at the bottom, or an existing over-scroll, scrolls the view past its
			// content with damping. The step is clamped so scrollY never goes below 0.
			if (scrollMode != OVER_SCROLL_NEVER
					&& (isAtBottom() && deltaY > 0 || getScrollY() > 0)) {
				int delta = dampenDelta(deltaY);
				if (getScrollY() + delta < 0) {
					delta = -getScrollY();
				}
				scrollBy(0, delta);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Moving back toward zero simply halves the delta. Otherwise the half-delta is scaled by one
	 * minus the decelerating curve of scrollY over halfHeight: deltaY 20 at scrollY 0 gives 10,
	 * and the factor reaches 0 when scrollY equals halfHeight.
	 */
	private int dampenDelta(int deltaY) {
		if ((deltaY > 0 && getScrollY() < 0)
				|| (deltaY < 0 && getScrollY() > 0)) {
			return deltaY / 2;
		}
		return (int) ((deltaY / 2)
				* (1 - interpolator.getInterpolation(Math.abs(getScrollY())
						* 1.0f / halfHeight)));
	}

	/**
	 * Drives one animation at a time with its own OverScroller. state decides whether the current
	 * Y goes to scrollY or to translationY, and starting a new animation replaces the previous
	 * state.
	 */
	private class OverScrollRunnable implements Runnable {
		private static final int STATE_SCROLL = 1;
		private static final int STATE_FLING = 2;
		private static final int STATE_TRANSLATE = 3;

		private OverScroller scroller;
		private int state;

		OverScrollRunnable() {
			scroller = new OverScroller(getContext(), interpolator);
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}

		void fling(float velocityY) {
			if (velocityY > 0) {
				state = STATE_FLING;
				// Min and max Y are both 0, so the scroller overshoots by at most a quarter of the
				// height and then springs back to 0.
				scroller.fling(0, getScrollY(), 0, (int) velocityY, 0, 0, 0, 0, 0,
						getHeight() / 4);
				ViewCompat.postOnAnimation(OverScrollListView.this, this);
			}
		}

		void animateScroll(int currentY, int targetY) {
			if (targetY != currentY) {
				state = STATE_SCROLL;
				scroller.startScroll(0, currentY, 0, targetY - currentY, 500);
				ViewCompat.postOnAnimation(OverScrollListView.this, this);
			}
		}

		void animateTranslation(int currentY, int targetY) {
			if (targetY != currentY) {
				state = STATE_TRANSLATE;
				scroller.startScroll(0, currentY, 0, targetY - currentY, 500);
				ViewCompat.postOnAnimation(OverScrollListView.this, this);
			}
		}

		@Override
		public void run() {
			// Reposts itself on each animation frame until the scroller finishes.
			if (!scroller.isFinished() && scroller.computeScrollOffset()) {
				switch (state) {
				case STATE_SCROLL:
				case STATE_FLING:
					setScrollY(scroller.getCurrY());
					break;
				case STATE_TRANSLATE:
					setTranslationY(scroller.getCurrY());
					break;
				}
				ViewCompat.postOnAnimation(OverScrollListView.this, this);
			}
		}
	};

	private void moveTranslation(int delta, int targetDeltaY) {
		float currentTranslation = getTranslationY();
		setTranslationY((currentTranslation + targetDeltaY));
	}

	@Override
	public void setTranslationY(float translationY) {
		super.setTranslationY(translationY);
		// Reaching the resting translation triggers a new layout, so onMeasure recomputes the
		// height for that translation.
		if (translationY == paddingTop) {
			requestLayout();
		}
	}

	@Override
	public void scrollTo(@Px int x, @Px int y) {
		super.scrollTo(x, y);
	}

	public void setScrollMode(int scrollMode) {
		this.scrollMode = scrollMode;
	}

	public void setOverScrollBackground(Drawable overScrollBackground) {
		this.overScrollBackground = overScrollBackground;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Fills the space from the last row's bottom down to the bottom of the visible area.
		// Adding getScrollY converts that edge into the scrolled canvas coordinates.
		if (overScrollBackground != null
				&& OVER_SCROLL_NEVER != scrollMode
				&& getChildCount() > 0) {
			canvas.save();
			final int listBottom = getChildAt(getChildCount() - 1).getBottom();
			canvas.clipRect(0, listBottom, getWidth(), getHeight()
					+ getScrollY());
			overScrollBackground.draw(canvas);
			canvas.restore();
		}
	}
}
