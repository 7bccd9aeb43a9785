/*
 * Turns vertical finger drags on the web view into nested-scroll pre-scroll requests, so an
 * enclosing nested-scrolling parent can take part of each drag before the page scrolls. A gesture
 * starts the vertical nested scroll on down, passes move deltas to the parent once they exceed the
 * touch slop, and stops the nested scroll on up or cancel. The drag flag and the last Y carry
 * state between these events. Every event still goes on to the base class afterwards.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.online.ui.ProgressWebView;

/**
 * webview嵌套滚动
 */
public class NestedScrollWebView extends ProgressWebView implements
		NestedScrollingChild {

	private float mLastMotionY;
	/**
	 * Filled by dispatchNestedPreScroll; index 1 holds how far the parent shifted this view
	 * vertically.
	 */
	private final int[] mScrollOffset = new int[2];
	/**
	 * Filled by dispatchNestedPreScroll; index 1 holds the vertical distance the parent consumed.
	 */
	private final int[] mScrollConsumed = new int[2];
	private boolean isDragging = false;
	private int mTouchSlop;

	public NestedScrollWebView(Context context) {
		super(context);
		init(context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public NestedScrollWebView(Context context, boolean external) {
		super(context, external);
		init(context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	private void init(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (MotionEventCompat.getActionMasked(ev)) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = ev.getY();
			isDragging = false;
			startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
			break;
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY();
			int deltaY = (int) (mLastMotionY - y);
			// deltaY is positive when the finger moves up. The first move past the slop starts the
			// drag and removes the slop from the delta so the content does not jump: with a slop
			// of 8, a delta of 20 passes on 12.
			if (!isDragging && Math.abs(deltaY) > mTouchSlop) {
				isDragging = true;
				if (deltaY > 0) {
					deltaY -= mTouchSlop;
				} else {
					deltaY += mTouchSlop;
				}
			}
			if (isDragging
					&& dispatchNestedPreScroll(0, deltaY, mScrollConsumed,
							mScrollOffset)) {
				// The parent moved this view by mScrollOffset[1], so the reference Y shifts by the
				// same amount to keep the next delta in the view's own frame.
				mLastMotionY = y - mScrollOffset[1];
				int dy = mScrollConsumed[1];
				ev.offsetLocation(0, mScrollConsumed[1]);
			} else if (isDragging) {
				mLastMotionY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopNestedScroll();
			isDragging = false;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

}
