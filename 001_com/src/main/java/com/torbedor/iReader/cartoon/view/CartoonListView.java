/*
 * Shows adapter items as a vertical, zoomable, recycling column of pages, each sized to the zoomed
 * view width with the height-to-width ratio of its LayoutParams. onTouchEvent routes one-finger
 * drags to dragBy and two-finger pinches to applyZoom, and a release may start a velocity fling
 * inside the inner ScrollAnimator. dispatchDraw drives every animation frame by feeding the
 * animator's zoom, timed-scroll and fling values back into applyZoom or dragBy. scrollX, scrollY,
 * zoomScale, topOffset and the first and last visible positions are shared by all of these.
 * onLayout, fillDown, fillUp and recycleOffscreenViews keep them consistent with the attached
 * children, and AdapterDataObserver resets them when the data changes.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.ui.CartoonTapDetector;
import com.torbedor.iReader.tools.DisplayUtil;

import java.util.ArrayList;

public class CartoonListView extends AdapterView<Adapter> implements CartoonTapListener
{
	/** Maximum zoom allowed for cartoons */
	private static final float MAX_SCALE = 3.0f;

	/** Default zoom level */
	private static final float DEFAULT_SCALE = 1.0f;

	/** Smallest zoom allowed */
	private static final float MIN_SCALE = 0.8f;

	/** Zoom reached by a double tap at the default zoom level */
	private static final float TAP_ZOOM_SCALE = 1.5f;

	/** Velocity units passed to the velocity tracker: pixels per second */
	private static final int VELOCITY_UNITS = 1000;

	/**
	 * Returned by findChildIndexAt when no child's hit rect holds the point; performClickAt then
	 * does nothing.
	 */
	private static final int INVALID_POSITION = -1;

	/** In this state, no touch events are active */
	private static final int TOUCH_STATE_NONE = 0;

	/** In this state, a finger is down but no drag has started yet */
	private static final int TOUCH_STATE_TOUCHING = 1;

	/**
	 * Touch states: idle, finger down, dragging (STATE_FLING) and pinch
	 * zooming (STATE_SETTLING).
	 */
	private static final int STATE_IDLE = 0;
	/**
	 * touchState holds values from both families: STATE_IDLE equals TOUCH_STATE_NONE (0) and
	 * STATE_TOUCH_SCROLL equals TOUCH_STATE_TOUCHING (1), so a test against either name matches
	 * the same state.
	 */
	private static final int STATE_TOUCH_SCROLL = 1;
	private static final int STATE_FLING = 2;
	private static final int STATE_SETTLING = 3;

	/** Listener that gets notified of scroll state changes */
	private OnScrollListener onScrollListener;

	/** Listener that gets notified of overscroll */
	private OverScrollListener overScrollListener;

	/** The point in the Y direction that the first child is at */
	private int scrollY;

	/** The point in the X direction that everything is located at */
	private int scrollX;

	/** The zoom scale applied to all children in the X and Y direction */
	private float zoomScale;

	/** The last y position that we touched. */
	private int lastTouchY;

	/**
	 * X of the down event, or of the point where the drag began; drag deltas are measured from
	 * here as a total, not from the previous move.
	 */
	private int lastTouchX;

	/**
	 * scrollX when the finger went down; during a drag the new scrollX is this value plus the
	 * total X movement, then clamped.
	 */
	private int startScrollX;
	/** Store the scrollY value at this start of a scroll */
	private int startScrollY;

	/**
	 * Distance between the two pointers when the second one went down; onPinchMove divides the
	 * current span by it.
	 */
	private float pinchStartSpan;

	/**
	 * Zoom when the pinch began, so each move scales from the starting zoom by the span ratio
	 * instead of compounding small per-move changes.
	 */
	private float pinchStartScale;

	/**
	 * Screen point that stays fixed while zooming: the pinch midpoint, or the double-tap point.
	 */
	private int focusX;

	private int focusY;

	/**
	 * Extra distance below the view's bottom that fillDown fills ahead of time and within which
	 * recycleOffscreenViews keeps children attached.
	 */
	private int screenHeight;

	/** The adapter for this list. Assigned via setAdapter. */
	private Adapter adapter;
	/**
	 * Registered on the current adapter and unregistered when setAdapter replaces it.
	 */
	private AdapterDataObserver dataObserver;

	/** The delta each item needs to be shifted */
	private int topOffset;

	/** The number of items in the list */
	private int itemCount;

	/** The first visible item is in the adapter */
	private int firstVisiblePosition;

	/** The last visible item in the adapter */
	private int lastVisiblePosition;

	/**
	 * Split in half as top and bottom padding on every child that attachViewInLayout adds.
	 */
	private int dividerHeight;

	/** A temporary rect. Used in multiple methods. */
	private Rect hitRect;

	/** Scroller state */
	private ScrollAnimator scroller;

	/** Current touch state */
	private int touchState = TOUCH_STATE_NONE;

	/** Gesture detector to detect tap events */
	private CartoonTapDetector gestureDetector;

	/** View Recycler */
	private final ArrayList<View> recycledViews = new ArrayList<View>();

	/** Keeps track of the last reported scroll state for notification. */
	private int lastReportedState = -1;

	/** Keeps track of the velocity of a scroll. */
	private VelocityTracker velocityTracker;

	/** Distance a touch may move before it counts as a drag. */
	private int touchSlop;

	/**
	 * Set by the data observer; the next onLayout drops all children and rebuilds them from the
	 * first child's old top.
	 */
	private boolean needsRelayout;
	/**
	 * Lets layoutChildren shift the content by DisplayUtil's top offset on the first layout only;
	 * it is cleared on that layout whether or not the shift happens.
	 */
	private boolean firstLayoutPending = true;

	public CartoonListView(Context context)
	{
		super(context);
		init(context);
	}

	public CartoonListView(Context context, AttributeSet attrset)
	{
		super(context, attrset);
		init(context);
	}

	/**
	 * The tap detector gets the system touch slop, double-tap timeout and double-tap slop, and
	 * reports back to this view through CartoonTapListener, whose onDoubleTap is below.
	 */
	private void init(Context context)
	{
		screenHeight = DeviceInfor.DisplayHeight();

		scroller = new ScrollAnimator();
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		gestureDetector = new CartoonTapDetector(touchSlop, ViewConfiguration.getDoubleTapTimeout(),
				ViewConfiguration.get(getContext()).getScaledDoubleTapSlop());
		gestureDetector.setTapListener(this);
	}

	/**
	 * Register for notifications of when the list is pulled past its top or
	 * bottom.
	 */
	public void setOverScrollListener(OverScrollListener overScrollListener)
	{
		this.overScrollListener = overScrollListener;
	}

	public void setDividerHeight(int height)
	{
		dividerHeight = height;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		super.onMeasure(widthSpec, heightSpec);
		// Tap areas depend on the measured size.
		gestureDetector.updateTapArea(getMeasuredWidth(), getMeasuredHeight());
	}

	// 保存旋转前的临当前渲染位置
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		// 设置当前滚动到的位置为第一个条目的顶部
		scrollY = 0;
		// topOffset is reset together with scrollY so that the rebuilt first child starts at the
		// view's top.
		topOffset = 0;

		// Clamps the first position into [0, itemCount-1] and sets last to first-1, so the next
		// fillDown adds the first item again. Example: 10 items and first 12 gives first 9, last
		// 8, and fillDown then adds item 9 first.
		if (itemCount <= 0)
		{
			firstVisiblePosition = 0;
			lastVisiblePosition = -1;
		}
		else
		{
			firstVisiblePosition = Math.min(itemCount - 1, Math.max(firstVisiblePosition, 0));
			lastVisiblePosition = firstVisiblePosition - 1;
		}

		// Opens the scroll range fully; updateScrollBounds narrows it again from the new children
		// on the next drag.
		scroller.setUpperBound(Float.MAX_VALUE);
		scroller.setLowerBound(-Float.MAX_VALUE);

		// View Recycler
		int count = getChildCount();
		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				View view = getChildAt(i);
				recycledViews.add(view);
			}
		}

		removeAllViewsInLayout();
		requestLayout();
		notifyScroll();
	}

	/**
	 * The old observer is unregistered before the swap so the old adapter no longer calls into
	 * this list. The pool is cleared because its views came from the old adapter.
	 */
	@Override
	public void setAdapter(Adapter adapter)
	{
		if ((this.adapter != null) && (dataObserver != null))
		{
			this.adapter.unregisterDataSetObserver(dataObserver);
		}

		this.adapter = adapter;

		recycledViews.clear();

		if (this.adapter != null)
		{
			dataObserver = new AdapterDataObserver();
			this.adapter.registerDataSetObserver(dataObserver);
			itemCount = this.adapter.getCount();
		}

		// Initialize list state
		scrollX = 0;
		scrollY = 0;
		topOffset = 0;
		zoomScale = 1.0f;
		startScrollY = 0;
		firstVisiblePosition = 0;
		lastVisiblePosition = -1;
		scroller = new ScrollAnimator();

		removeAllViewsInLayout();
		requestLayout();
	}

	/**
	 * Positions outside [0, count) are ignored, and with no adapter count is 0, so every call is
	 * ignored. Children are removed without going to the pool, and the next onLayout builds down
	 * from the position with its top at y 0.
	 */
	@Override
	public void setSelection(int position)
	{
		int count = adapter == null ? 0 : adapter.getCount();
		if ((position < 0) || (position >= count))
		{
			return;
		}

		scrollY = 0;
		topOffset = 0;
		this.firstVisiblePosition = position;
		lastVisiblePosition = position - 1;

		startScrollY = 0;
		scroller.setUpperBound(Float.MAX_VALUE);
		scroller.setLowerBound(-Float.MAX_VALUE);

		removeAllViewsInLayout();
		requestLayout();
		notifyScroll();
	}

	/**
	 * As setSelection, with the item's top at y; the items before it fill the space above.
	 */
	public void setSelectionFromTop(int position, int y)
	{
		// a drag or a fling going on goes on from the item's place
		int shift = y - scrollY;
		// Computed before setSelection zeroes scrollY and startScrollY. Example: scrollY -300 and
		// y 40 give shift 340, so a live drag (startScrollY plus finger delta) and a fling
		// (flingY) both move by 340 and continue relative to the item's new place.
		int start = startScrollY + shift;
		setSelection(position);
		scrollY = y;
		startScrollY = start;
		scroller.flingY += shift;
	}

	/**
	 * The tap detector sees every event first, and its result tells onTouchDown whether running
	 * animations may go on. The event is consumed whenever children exist.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// No touch events when there are no children
		if (getChildCount() == 0)
		{
			return false;
		}

		boolean wasTracking = gestureDetector.onTouchEvent(event);

		int touchX = (int) event.getX();
		int touchY = (int) event.getY();

		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		switch (actionCode)
		{
			case MotionEvent.ACTION_DOWN:
				onTouchDown(event, wasTracking);
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchState == TOUCH_STATE_TOUCHING)
				{
					startDragIfMoved(event);
				}
				else if (touchState == STATE_FLING)
				{
					velocityTracker.addMovement(event);
					// lastTouchX and lastTouchY stay at the drag's start, so dragBy gets the total
					// movement and adds it to startScrollX and startScrollY.
					dragBy(touchX - lastTouchX, touchY - lastTouchY);
				}
				else if (touchState == STATE_SETTLING)
				{
					onPinchMove(event);
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				onSecondPointerDown(event);
				break;

			case MotionEvent.ACTION_POINTER_UP:
				onSecondPointerUp(event);
				break;

			// Velocity is measured only for a drag; a tap or a pinch release passes zero and so
			// starts no fling.
			case MotionEvent.ACTION_UP:
				float xVelocity = 0;
				float yVelocity = 0;
				if (touchState == STATE_FLING)
				{
					velocityTracker.addMovement(event);
					velocityTracker.computeCurrentVelocity(VELOCITY_UNITS);
					xVelocity = velocityTracker.getXVelocity();
					yVelocity = velocityTracker.getYVelocity();
				}
				// Pulled past the top or bottom edge
				if (Math.abs((int) event.getY() - lastTouchY) > 50)
				{
					// startScrollY plus the total Y movement is where the drag would have put the
					// content. Example: startScrollY -20, movement +80 and upperBound 0 give 60 ≥
					// 0, so onScrollPastTop fires. Moves of 50 pixels or less never report.
					if (startScrollY + (int) event.getY() - lastTouchY >= scroller.upperBound)
					{
						if (overScrollListener != null)
						{
							overScrollListener.onScrollPastTop();
						}
					}
					else if (startScrollY + (int) event.getY() - lastTouchY <= scroller.lowerBound)
					{
						if (overScrollListener != null)
						{
							overScrollListener.onScrollPastBottom();
						}
					}
				}

				onFlingRelease(xVelocity, yVelocity);
				break;

			default:
				// Cancel
				onFlingRelease(0, 0);
				break;
		}

		return true;
	}

	/**
	 * getChildAt(0) is non-null here because onTouchEvent returns early when there are no
	 * children.
	 */
	private void onTouchDown(MotionEvent event, boolean wasTracking)
	{
		touchState = TOUCH_STATE_TOUCHING;

		if (!scroller.isIdle())
		{
			// Need to cancel the gesture so a tap/doubletap does not trigger.
			gestureDetector.cancelTracking();
		}

		// Animations stop only when the detector's call returned false; when it returned true, a
		// running fling or zoom animation keeps going under the finger.
		if (!wasTracking)
		{
			scroller.stopAll();
		}

		lastTouchX = (int) event.getX();
		lastTouchY = (int) event.getY();

		// The drag base comes from where the first child is actually drawn, with topOffset
		// removed, rather than from scrollY, so the first move does not jump.
		startScrollY = getChildAt(0).getTop() - topOffset;
		startScrollX = scrollX;

		// A new tracker is obtained for each gesture and recycled in onFlingRelease.
		velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
	}

	/**
	 * The slop test is a square box around the down point. Once the finger leaves it, the current
	 * point becomes the drag origin, so content does not jump by the slop. Example: slop 8 and
	 * down at (100,200): (100,205) stays a touch, and (100,210) starts a drag from (100,210).
	 */
	private boolean startDragIfMoved(MotionEvent event)
	{
		int absX = (int) event.getX();
		int absY = (int) event.getY();

		if ((absX >= lastTouchX - touchSlop) && (absX <= lastTouchX + touchSlop) && (absY >= lastTouchY - touchSlop)
				&& (absY <= lastTouchY + touchSlop))
		{
			return false;
		}

		lastTouchX = (int) event.getX();
		lastTouchY = (int) event.getY();
		touchState = STATE_FLING;
		return true;
	}

	/**
	 * Bounds are refreshed before clamping so they reflect the current children. Drags are ignored
	 * during a pinch and while the zoom animation runs.
	 */
	private void dragBy(int deltaX, int deltaY)
	{
		updateScrollBounds();

		if ((touchState == STATE_SETTLING) || !scroller.isOverScrollFinished())
		{
			return;
		}

		int oldScrollX = scrollX;

		// X is clamped to [width - width*zoom, 0]. Example: width 1000 and zoom 1.5 give [-500,
		// 0], so startScrollX -100 with deltaX -600 becomes -500. Below zoom 1 the lower limit is
		// positive and the result is always 0.
		float scrollWidth = getWidth() * zoomScale;

		scrollX = Math.min((int) Math.max(startScrollX + deltaX, getWidth() - scrollWidth), 0);

		// The Y target is clamped to the animator's bounds. The deltas are then turned into this
		// call's actual change, and every child is offset by that change.
		int newScrollY = (int) Math.min(scroller.upperBound, Math.max(startScrollY + deltaY, scroller.lowerBound));
		deltaY = newScrollY - scrollY;
		deltaX = scrollX - oldScrollX;
		scrollY = newScrollY;

		int y = scrollY;
		int x = topOffset;

		int count = getChildCount();
		View child;
		for (int i = 0; i < count; i++)
		{
			child = getChildAt(i);

			if (deltaX != 0)
			{
				child.offsetLeftAndRight(deltaX);
			}

			if (deltaY != 0)
			{
				child.offsetTopAndBottom(deltaY);
			}

			if (i == count - 1)
			{
				child.getHeight();
			}
		}
		y = scrollY;

		// offset is the gap between scrollY and where the first child sits once topOffset is
		// removed. It is 0 while children stay where layoutChildren put them, and it shifts the
		// recycle and fill tests.
		if (getChildCount() == 0)
		{
			fillDown(y, 0);
		}
		else
		{
			int topChildTop = getChildAt(0).getTop() - topOffset;
			int offset = y - topChildTop;
			recycleOffscreenViews(offset);
			fillAndRecycle(offset);
		}

		notifyScroll();

		// Notify the state listener
		switch (touchState)
		{
			// STATE_IDLE here means an animation is moving the content from dispatchDraw and is
			// reported as a fling; any finger-held state is reported as a touch scroll.
			case STATE_IDLE:
				notifyScrollState(OnScrollListener.SCROLL_STATE_FLING);
				break;

			case TOUCH_STATE_TOUCHING:
			case STATE_FLING:
			case STATE_SETTLING:
				notifyScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				break;
		}

		invalidate();
	}

	/**
	 * Animates the list by dy pixels over duration milliseconds once no fling
	 * is running.
	 */
	public void applyOverScroll(int dy, int duration)
	{
		if (getChildCount() < 1)
		{
			return;
		}

		// Velocity is cleared so isSlow holds and the friction fling in dispatchDraw does not run
		// alongside. A request made while a timed scroll is running is dropped.
		scroller.resetVelocity();
		if (scroller.isFlingDone())
		{
			startScrollY = getChildAt(0).getTop() - topOffset;
			startScrollX = scrollX;
			scrollFromEdge(dy, duration);
		}
	}

	/**
	 * Nothing animates when the distance is 0, the list is empty, or the content is already at its
	 * top moving down or at its bottom moving up; those two edge cases report past-top or
	 * past-bottom instead.
	 */
	private void scrollFromEdge(int desiredDistance, int duration)
	{
		int position = firstVisiblePosition;
		int expandPosition = position + getChildCount();
		int parentHeight = getHeight();

		if ((desiredDistance == 0) || (itemCount == 0) ||
				(getChildCount() == 0) ||
				((position == 0) && (getChildAt(0).getTop() == 0) && (desiredDistance > 0)) ||
				((expandPosition == itemCount) && (getChildAt(getChildCount() - 1).getBottom() == parentHeight) && (desiredDistance < 0)))
		{

			if ((position == 0) && (getChildAt(0).getTop() == 0) && (desiredDistance > 0))
			{
				if (overScrollListener != null)
				{
					overScrollListener.onScrollPastTop();
				}
			}
			else if (expandPosition == itemCount)
			{
				if ((getChildAt(getChildCount() - 1).getBottom() == parentHeight) && (desiredDistance < 0))
				{
					if (overScrollListener != null)
					{
						overScrollListener.onScrollPastBottom();
					}
				}
			}
		}
		else
		{
			// Seeds the animator's start position; advanceFling then measures frameDelta from it.
			scroller.currentPosition = getChildAt(0).getTop() - topOffset;

			// Stops at the first item's top. Example: top -30 and desired 100 give 30, so item 0
			// ends at y 0. The bottom limit applies only when first position plus child count is
			// one less than itemCount.
			if ((position == 0) && (desiredDistance > 0))
			{
				if (getChildAt(0).getTop() + desiredDistance > 0)
				{
					desiredDistance = -getChildAt(0).getTop();
				}
			}
			else if ((expandPosition == itemCount - 1) && (desiredDistance < 0))
			{
				if (getChildAt(getChildCount() - 1).getBottom() + desiredDistance > getHeight())
				{
					desiredDistance = getHeight() - getChildAt(getChildCount() - 1).getBottom();
				}
			}
			// dispatchDraw then calls dragBy(0, frameDelta) each frame; frameDelta is the total
			// since the start and is added to the startScrollY set in applyOverScroll.
			scroller.startFling(desiredDistance, duration);
			invalidate();
		}
	}

	/**
	 * Stops all animation and records the pinch midpoint and span from pointers 0 and 1. Example:
	 * (100,100) and (400,500) give focus (250,300) and span sqrt(300²+400²) = 500.
	 */
	private void onSecondPointerDown(MotionEvent event)
	{
		scroller.stopAll();

		int x0 = (int) event.getX();
		int y0 = (int) event.getY();
		int x1 = (int) event.getX(1);
		int y1 = (int) event.getY(1);

		focusX = (x0 + x1) / 2;
		focusY = (y0 + y1) / 2;

		int dx = x1 - x0;
		int dy = y1 - y0;
		pinchStartSpan = (float) Math.sqrt((dx * dx) + (dy * dy));
		pinchStartScale = zoomScale;

		touchState = STATE_SETTLING;
	}

	private void onPinchMove(MotionEvent event)
	{
		int x0 = (int) event.getX();
		int y0 = (int) event.getY();
		int x1 = (int) event.getX(1);
		int y1 = (int) event.getY(1);

		int dx = x1 - x0;
		int dy = y1 - y0;
		float span = (float) Math.sqrt((dx * dx) + (dy * dy));

		// Example: start zoom 1.0, start span 500 and span 750 give 1.5. Only the lower limit is
		// kept here; zoom above MAX_SCALE is allowed while pinching and springBackZoom pulls it
		// back on release.
		float newScale = pinchStartScale * (span / pinchStartSpan);
		float oldScale = zoomScale;
		newScale = newScale < MIN_SCALE ? MIN_SCALE : newScale;
		applyZoom(oldScale, newScale);
	}

	/**
	 * Returns early with no children or while the velocity fling is still fast, so zoom does not
	 * fight a fling. Bounds are opened either way.
	 */
	private void applyZoom(float oldScale, float newScale)
	{
		scroller.setUpperBound(Float.MAX_VALUE);
		scroller.setLowerBound(-Float.MAX_VALUE);

		int count = getChildCount();
		if (count < 1)
		{
			return;
		}

		if (!scroller.isSlow())
		{
			return;
		}

		float scaleChange = newScale / oldScale;

		// Positions scale about the focus: p' = (p - f) * k + f. Example: scrollY -200, focusY 300
		// and k 1.5 give -500 * 1.5 + 300 = -450. topOffset scales with k because it is a sum of
		// child heights.
		scrollY = (int) ((scrollY - focusY) * scaleChange + focusY);
		scrollX = (int) ((scrollX - focusX) * scaleChange + focusX);

		topOffset = (int) (topOffset * scaleChange);

		zoomScale = newScale;

		// Below zoom 1 the column is centred: width 1000 and zoom 0.8 give scrollX 100. Otherwise
		// scrollX is kept within [width*(1-zoom), 0].
		if (newScale < DEFAULT_SCALE)
		{
			scrollX = (int) (getWidth() * (DEFAULT_SCALE - newScale) / 2.0f);
		}
		else
		{
			scrollX = (int) Math.min(0, Math.max(scrollX, getWidth() * (DEFAULT_SCALE - newScale)));
		}

		// Uses the children's positions from before this relayout: a gap above item 0 is pulled
		// up, and a gap below the last item is pushed down.
		if (firstVisiblePosition == 0)
		{
			int childTop = getChildAt(0).getTop();
			if (childTop > 0)
			{
				scrollY -= childTop;
			}
		}
		else if (lastVisiblePosition == adapter.getCount() - 1)
		{
			int childBottom = getChildAt(count - 1).getBottom();
			if (childBottom < getHeight())
			{
				scrollY += (getHeight() - childBottom);
			}
		}

		int top = scrollY + topOffset;
		int childBottom = 0;
		int width = (int) (getWidth() * zoomScale);
		int height = 0;

		View child;
		int visibleCount = getChildCount();

		for (int i = 0; i < visibleCount; i++)
		{
			child = getChildAt(i);

			// Heights keep each item's LayoutParams ratio, so those params need a nonzero pixel
			// width. Example: params 720x1280 at width 1500 give 1500*1280/720 = 2666.
			height = (width * child.getLayoutParams().height) / child.getLayoutParams().width;

			width = (int) (getWidth() * zoomScale);
			childBottom = top + height;

			child.measure(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
			child.layout(scrollX, top, scrollX + width, childBottom);
			top = childBottom;
		}

		int topChildTop = getChildAt(0).getTop() - topOffset;
		int offset = scrollY - topChildTop;
		recycleOffscreenViews(offset);
		fillAndRecycle(offset);

		invalidate();
	}

	/**
	 * Order matters: the zoom animation runs first, the timed scroll runs only after zoom is done,
	 * and the friction fling runs only when neither is active and a velocity is at least 50. Idle
	 * is reported when nothing moves and no drag is held.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (getChildCount() > 0)
		{

			if (scroller.advanceOverScroll())
			{
				float prevScale = scroller.lastOverScroll;
				float newScale = scroller.currentOverScroll;
				applyZoom(prevScale, newScale);
			}

			if (scroller.isOverScrollFinished() && scroller.advanceFling())
			{
				dragBy(0, scroller.frameDelta);
			}

			if (scroller.isOverScrollFinished() && scroller.isFlingDone() && !scroller.isSlow())
			{
				// startScrollY and startScrollX are subtracted here and added back inside dragBy,
				// so scrollY and scrollX land on flingY and flingX, within the clamps.
				startScrollY = getChildAt(0).getTop() - topOffset;
				scroller.onFrame(SystemClock.uptimeMillis());
				dragBy((int) (scroller.getFlingX() - startScrollX), (int) scroller
						.getFlingY() - startScrollY);
			}

			if (((touchState == STATE_IDLE) || (touchState == TOUCH_STATE_TOUCHING)) && scroller.isOverScrollFinished() && scroller.isFlingDone() && scroller.isSlow())
			{
				notifyScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
		}

		super.dispatchDraw(canvas);
	}

	/**
	 * Lifting either pointer ends the pinch. The remaining finger moves nothing until it lifts,
	 * because ACTION_MOVE acts only in the touching, drag and pinch states.
	 */
	private void onSecondPointerUp(MotionEvent event)
	{
		touchState = STATE_IDLE;
		springBackZoom();
	}

	/**
	 * Animates zoom back into [1, MAX_SCALE] over 400 ms. currentOverScroll is seeded with the
	 * current zoom, so dispatchDraw's applyZoom(last, current) steps from here. Example: zoom 0.85
	 * gives distance 0.15 and ends at 1.0.
	 */
	private void springBackZoom()
	{
		if (zoomScale < DEFAULT_SCALE)
		{
			scroller.currentOverScroll = zoomScale;
			float scaleAdjustment = DEFAULT_SCALE - zoomScale;
			scroller.startOverScroll(scaleAdjustment, 400);
			invalidate();
		}
		else if (zoomScale > MAX_SCALE)
		{
			scroller.currentOverScroll = zoomScale;
			float scaleAdjustment = MAX_SCALE - zoomScale;
			scroller.startOverScroll(scaleAdjustment, 400);
			invalidate();
		}

	}

	/**
	 * Double-tap toggle about the focus set by onDoubleTap: any zoom other than 1 animates back to
	 * 1, and zoom 1 animates to 1.5.
	 */
	private void resetZoom()
	{
		if (zoomScale != DEFAULT_SCALE)
		{
			scroller.currentOverScroll = zoomScale;
			float scaleAdjustment = DEFAULT_SCALE - zoomScale;
			scroller.startOverScroll(scaleAdjustment, 400);
			invalidate();
		}
		else if (zoomScale == DEFAULT_SCALE)
		{
			float scaleAdjustment = TAP_ZOOM_SCALE - DEFAULT_SCALE;
			scroller.currentOverScroll = zoomScale;
			scroller.startOverScroll(scaleAdjustment, 400);
			invalidate();
		}
	}

	/**
	 * No fling starts when springBackZoom has just begun a zoom animation (zoom below 1 or above
	 * 3). Otherwise the fling is seeded at the current scroll and one frame is stepped at once.
	 * The zero-velocity cancel path still recycles the tracker and springs back.
	 */
	private void onFlingRelease(float xVel, float yVel)
	{
		if (velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}

		touchState = STATE_IDLE;
		springBackZoom();

		if (scroller.isOverScrollFinished() && ((xVel != 0) || (yVel != 0)))
		{
			scroller.setFlingState(scrollX, xVel, scrollY, yVel, SystemClock.uptimeMillis());
			startScrollY = getChildAt(0).getTop() - topOffset;
			scroller.onFrame(SystemClock.uptimeMillis());
			dragBy((int) (scroller.getFlingX() - startScrollX),
					(int) scroller.getFlingY() - startScrollY);
		}
	}

	/**
	 * With item 0 attached, the upper bound reduces to -topOffset, plus DisplayUtil's top offset
	 * when present. Example: topOffset -1200 gives 1200, where item 0's top (scrollY + topOffset)
	 * reaches 0. A bound is left unchanged while its edge item is not attached.
	 */
	private void updateScrollBounds()
	{
		if (adapter == null)
		{
			scroller.setUpperBound(Float.MAX_VALUE);
			scroller.setLowerBound(-Float.MAX_VALUE);
			return;
		}

		if ((firstVisiblePosition == 0) && (getChildCount() > 0))
		{
			int topChildTop = getChildAt(0).getTop();
			int upperBound = topChildTop - topOffset - topChildTop;
			if (DisplayUtil.hasTopOffset)
			{
				upperBound += DisplayUtil.getTopOffset();
			}

			scroller.setUpperBound(upperBound);
		}

		if (firstVisiblePosition + getChildCount() == adapter.getCount())
		{
			int numChildren = getChildCount();
			if (numChildren > 0)
			{
				// The lower bound is the current scroll minus the overflow below the bottom.
				// Example: first top -100 and topOffset -100 give 0; last bottom 2300 and height
				// 2000 give overflow 300 and bound -300.
				int lastChildBottom = getChildAt(numChildren - 1)
						.getBottom();
				lastChildBottom = lastChildBottom - getHeight();
				int firstChildTop = getChildAt(0).getTop();
				int lowerBound = firstChildTop - topOffset - lastChildBottom;
				scroller.setLowerBound(lowerBound);
			}
		}
	}

	/**
	 * With needsRelayout the rebuild starts at the old first child's top. From empty, children are
	 * filled down and then up; otherwise the existing set is trimmed and extended, and
	 * layoutChildren then places every child again.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (adapter == null)
		{
			return;
		}

		int firstPosition = scrollY;
		if (needsRelayout)
		{
			if (getChildCount() > 0)
			{
				firstPosition = getChildAt(0).getTop();
			}
			removeAllViewsInLayout();
		}

		if (getChildCount() == 0)
		{
			fillDown(firstPosition, 0);
			if (getChildCount() > 0)
			{
				fillUp(getChildAt(0).getTop(), 0);
			}
		}
		else
		{
			int topChildTop = getChildAt(0).getTop() - topOffset;
			int offset = scrollY - topChildTop;
			recycleOffscreenViews(offset);
			fillAndRecycle(offset);
		}

		layoutChildren();
		invalidate();

		needsRelayout = false;
	}

	/**
	 * Needs at least one child. It extends below the last child first, then above the first child.
	 */
	private void fillAndRecycle(int offset)
	{
		View lastChild = getChildAt(getChildCount() - 1);
		fillDown(lastChild.getBottom(), offset);

		View firstChild = getChildAt(0);
		fillUp(firstChild.getTop(), offset);
	}

	/**
	 * Adds items below while the next top is above the view's height plus screenHeight.
	 * lastVisiblePosition is raised before use, so last = first - 1 makes the first added item be
	 * first. A reused view is measured again only when its width differs from the zoomed width or
	 * it requests layout; otherwise it is only moved.
	 */
	private void fillDown(int pos, int offset)
	{
		while ((pos + offset < getHeight() + screenHeight) && (lastVisiblePosition < adapter.getCount() - 1))
		{
			lastVisiblePosition++;
			if (lastVisiblePosition < 0)
			{
				continue;
			}

			View recycled = obtainRecycledView();
			boolean offscreen = ((recycled == null) || (recycled.getWidth() != ((int) (getWidth() * zoomScale))));
			View child = adapter.getView(lastVisiblePosition, recycled, this);

			boolean needToMeasure = offscreen || child.isLayoutRequested();
			attachViewInLayout(child, 0, needToMeasure);
			if (needToMeasure)
			{
				int childTop = pos + offset;
				child.layout(scrollX, childTop, scrollX + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			}
			else
			{
				child.offsetLeftAndRight(scrollX - child.getLeft());
				child.offsetTopAndBottom((pos + offset) - child.getTop());
			}

			pos += child.getMeasuredHeight();
		}
	}

	/**
	 * Adds items above while the first child's top is below the view's top. Each added height is
	 * subtracted from topOffset, keeping first child top = scrollY + topOffset. Example: an item
	 * of height 600 added above turns topOffset 0 into -600.
	 */
	private void fillUp(int pos, int offset)
	{
		while ((pos + offset > 0) && (firstVisiblePosition > 0))
		{
			firstVisiblePosition--;
			View recycled = obtainRecycledView();
			boolean offscreen = ((recycled == null) || (recycled.getWidth() != ((int) (getWidth() * zoomScale))));
			View child = adapter.getView(firstVisiblePosition, recycled, this);

			boolean needToMeasure = offscreen || child.isLayoutRequested();
			attachViewInLayout(child, 1, needToMeasure);
			if (needToMeasure)
			{
				int childBottom = pos + offset;
				child.layout(scrollX, childBottom - child.getMeasuredHeight(), scrollX + child.getMeasuredWidth(), childBottom);
			}
			else
			{
				child.offsetLeftAndRight(scrollX - child.getLeft());
				child.offsetTopAndBottom((pos + offset) - child.getBottom());
			}

			pos -= child.getMeasuredHeight();
			topOffset -= child.getMeasuredHeight();
		}
	}

	/**
	 * Same as attachViewInLayout with measuring always on; an index of 1 inserts at the front.
	 */
	private void attachView(View child, int index)
	{
		attachViewInLayout(child, index, true);
	}

	/**
	 * LayoutParams are required because the size is derived from them. An index of 1 inserts at
	 * the front and any other value appends. Padding is half the divider: 10 gives 5 top and 5
	 * bottom, and 7 gives 3 each.
	 */
	private void attachViewInLayout(View child, int index, boolean needToMeasure)
	{
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null)
		{
			throw new RuntimeException("child view mast have LayoutParams!!!");
		}
		else
		{
			int insertIndex = index == 1 ? 0 : -1;
			int verticalPadding = dividerHeight >> 1;
			child.setPadding(0, verticalPadding, 0, verticalPadding);
			addViewInLayout(child, insertIndex, lp, true);
			if (needToMeasure)
			{
				int width = (int) (getWidth() * zoomScale);
				// Example: params 720x1280, width 1080 and zoom 1 give 1080x1920 exactly.
				int height = (int) (getWidth() * zoomScale * lp.height / lp.width);
				child.measure(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);
			}
		}
	}

	/**
	 * Stacks all children from scrollY + topOffset downward at the zoomed width and their aspect
	 * heights, with the left edge at scrollX.
	 */
	private void layoutChildren()
	{
		int count = getChildCount();
		if (count < 1)
		{
			return;
		}

		int touchOffset = scrollY;
		int top = touchOffset + topOffset;
		int childBottom = 0;
		int width = 0;
		int height = 0;

		View child;
		for (int i = 0; i < count; i++)
		{
			child = getChildAt(i);

			width = (int) (getWidth() * zoomScale);
			height = (width * child.getLayoutParams().height) / child.getLayoutParams().width;
			int left = scrollX;
			child.measure(width | MeasureSpec.EXACTLY, height | MeasureSpec.EXACTLY);

			childBottom = top + height;
			child.layout(left, top, left + width, childBottom);
			top = childBottom;
		}
		// On the first layout at the top, shift the content by the top offset
		if (DisplayUtil.hasTopOffset && firstLayoutPending && (getFirstVisiblePosition() == 0) && (DisplayUtil.getTopOffset() != 0))
		{
			dragBy(0, DisplayUtil.getTopOffset());
			firstLayoutPending = false;
		}
		else
		{
			firstLayoutPending = false;
		}

		// Content ends above the bottom edge: shift it after a short delay, by the gap left then
		if (touchState != STATE_SETTLING) {
			if (childBottom < getHeight())
			{
				postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						// The gap is read again after the delay. dragBy adds its delta to
						// startScrollY, so this delta targets scrollY + gap and moves the content
						// down by the gap, limited by the bounds.
						int gap = getChildCount() < 1 ? 0 : getHeight() - getChildAt(getChildCount() - 1).getBottom();
						if (gap > 0)
						{
							dragBy(0, scrollY - startScrollY + gap);
						}
					}
				}, 100);
			}
		}
		
	}

	/**
	 * Takes the oldest pooled view; null makes the adapter create a new one.
	 */
	private View obtainRecycledView()
	{
		return (recycledViews.size() == 0) ? null : recycledViews.remove(0);
	}

	/**
	 * Removes children above the view's top from the front, raising firstVisiblePosition and
	 * topOffset so the rest keep their layout. It also removes children past height + screenHeight
	 * from the end. At least one child always stays.
	 */
	private void recycleOffscreenViews(int yOffset)
	{
		int count = getChildCount();
		if (count > 1)
		{
			View view = getChildAt(0);
			while ((view != null) && ((view.getBottom() + yOffset) < 0))
			{
				removeViewInLayout(view);
				count--;
				recycledViews.add(view);
				firstVisiblePosition++;
				topOffset += view.getMeasuredHeight();
				view = (count > 1) ? getChildAt(0) : null;
			}
		}

		if (count > 1)
		{
			View view = getChildAt(count - 1);
			while ((view != null) && ((view.getTop() + yOffset) > getHeight() + screenHeight))
			{
				removeViewInLayout(view);
				count--;
				recycledViews.add(view);
				lastVisiblePosition--;
				view = (count > 1) ? getChildAt(count - 1) : null;
			}
		}
	}

	/**
	 * Register callback for OnScrollListener.
	 */
	public void setOnScrollListener(OnScrollListener l)
	{
		// Reports the current position at once to the new listener.
		onScrollListener = l;
		notifyScroll();
	}

	void notifyScroll()
	{
		if (onScrollListener != null)
		{
			// The visible count is the number of attached children, which includes the children
			// laid out within screenHeight below the view.
			onScrollListener.onScroll(this, firstVisiblePosition, getChildCount(), itemCount);
		}
	}

	void notifyScrollState(int newState)
	{
		// Only changes are reported; the starting value -1 lets the first report through.
		if ((newState != lastReportedState) && (onScrollListener != null))
		{
			lastReportedState = newState;
			onScrollListener.onScrollStateChanged(this, newState);
		}
	}

	/**
	 * Callback interface for scrolling changes.
	 */
	public interface OnScrollListener
	{
		/**
		 * State flag. The view is not being touched and is not moving.
		 */
		int SCROLL_STATE_IDLE = 0;

		/**
		 * State flag. The user is currently moving the view via touch.
		 */
		int SCROLL_STATE_TOUCH_SCROLL = 1;

		/**
		 * State flag. The view is currently being moved under its own power as
		 * the result of a fling.
		 */
		int SCROLL_STATE_FLING = 2;

		/**
		 * Callback method to be invoked when the view has been scrolled.
		 * 
		 * @param view The ListView
		 * @param firstVisibleItem the index of the first visible cell
		 * @param visibleItemCount the number of visible cells
		 * @param totalItemCount the number of items in the list adaptor
		 */
		void onScroll(AdapterView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount);

		/**
		 * Callback method to be invoked when the scroll state changes.
		 * 
		 * @param view The view whose scroll state is being reported
		 * @param scrollState The current scroll state. One of {@link #SCROLL_STATE_IDLE},
		 * {@link #SCROLL_STATE_TOUCH_SCROLL} or {@link #SCROLL_STATE_FLING}.
		 */
		void onScrollStateChanged(AdapterView view, int scrollState);
	}

	@Override
	public Adapter getAdapter()
	{
		return adapter;
	}

	@Override
	public int getFirstVisiblePosition()
	{
		return firstVisiblePosition;
	}

	/**
	 * Hit rects are in this view's coordinates, and the first child containing the point wins. The
	 * rect is allocated once and reused.
	 */
	private int findChildIndexAt(int x, int y)
	{
		if (hitRect == null)
		{
			hitRect = new Rect();
		}

		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			child.getHitRect(hitRect);
			if (hitRect.contains(x, y))
			{
				return i;
			}
		}
		return INVALID_POSITION;
	}

	private void performClickAt(int x, int y)
	{
		int childIndex = findChildIndexAt(x, y);
		if (childIndex != INVALID_POSITION)
		{
			View child = getChildAt(childIndex);
			// Children are kept in adapter order, so the adapter position is the first visible
			// position plus the child index.
			int position = firstVisiblePosition + childIndex;
			performItemClick(child, position, adapter.getItemId(position));
		}
	}

	@Override
	public void onDoubleTap(int x, int y)
	{
		// Acts only when CartoonHelper.isDoubleClickZoomEnabled() returns true; the tap point
		// becomes the zoom focus.
		if (CartoonHelper.isDoubleClickZoomEnabled())
		{
			focusX = x;
			focusY = y;
			resetZoom();
		}
	}

	@Override
	public View getSelectedView()
	{
		// No selection is kept, so the selected view is always null.
		return null;
	}

	/**
	 * This handles all of the scrolling animation.
	 */
	public class ScrollAnimator
	{
		/**
		 * Maximum amount of time WITHIN a single onFrame block. If the last
		 * frame update happened a while ago, the elapsed time is capped at
		 * this amount.
		 */
		private static final int MAX_FRAME_MS = 20;

		/**
		 * duration, startTime and durationInverse are shared by the zoom animation and the timed
		 * scroll, so starting one resets the timing the other reads.
		 */
		private int duration;

		private long startTime;

		private float durationInverse;

		private Interpolator interpolator;

		/** Whether the fling animation has finished */
		protected boolean isFlingFinished = true;

		/**
		 * Absolute scrollX and scrollY values the velocity fling moves toward; dispatchDraw drags
		 * the content to them.
		 */
		protected float flingX;

		protected float velocityX;

		protected float flingY;

		protected float velocityY;

		/**
		 * Range for scrollY and flingY; ±Float.MAX_VALUE means unbounded.
		 */
		protected float upperBound;

		protected float lowerBound;

		/**
		 * Zoom animation values: start, total change, current and previous. applyZoom receives the
		 * previous-to-current ratio.
		 */
		protected float overScrollStart;

		protected float overScrollDistance;

		protected float currentOverScroll;

		protected float lastOverScroll;

		private int startPosition;

		private float flingDistance;

		protected long lastFrameTime = 0;

		/**
		 * Per-step velocity multiplier, chosen again on each onFrame.
		 */
		private float friction = 0.975f;

		private int currentPosition;

		/**
		 * Total distance moved since the timed scroll started, not a per-frame step.
		 */
		private int frameDelta;

		private int frameStep;

		double accumulatedTime = 0;

		public ScrollAnimator()
		{
			interpolator = new DecelerateInterpolator();
			upperBound = Float.MAX_VALUE;
			lowerBound = -Float.MAX_VALUE;
		}

		// / OVER SCROLL ///

		// store state
		private boolean isFinished = true;

		/** Whether the overscroll (zoom) animation has finished */
		public boolean isOverScrollFinished()
		{
			return isFinished;
		}

		public void finishOverScroll()
		{
			isFinished = true;
		}

		/**
		 * A zero duration jumps at once and only updates last and current, so the caller must
		 * apply the zoom itself. Example: current 0.85, distance 0.15 and 400 ms animate from 0.85
		 * to 1.0.
		 */
		public void startOverScroll(float distance, int duration)
		{
			if (duration == 0)
			{
				isFinished = true;
				lastOverScroll = currentOverScroll;
				currentOverScroll += distance;
			}
			else
			{
				isFinished = false;
				this.duration = duration;
				startTime = SystemClock.uptimeMillis();
				overScrollStart = currentOverScroll;
				overScrollDistance = distance;
				durationInverse = 1.0f / this.duration;
			}
		}

		/**
		 * Returns true while running, including the final step that lands exactly on start +
		 * distance. Example: at 200 of 400 ms, t 0.5 decelerates to 1-(1-t)² = 0.75, giving 0.85 +
		 * 0.75*0.15 = 0.9625.
		 */
		public boolean advanceOverScroll()
		{
			if (isFinished)
			{
				return false;
			}

			int elapsedTime = (int) (SystemClock.uptimeMillis() - startTime);
			if (elapsedTime < duration)
			{
				float t = elapsedTime * durationInverse;

				float c = interpolator.getInterpolation(t);
				lastOverScroll = currentOverScroll;
				currentOverScroll = overScrollStart + c * overScrollDistance;
			}
			else
			{
				lastOverScroll = currentOverScroll;
				currentOverScroll = overScrollStart + overScrollDistance;
				isFinished = true;
			}
			return true;
		}

		// //// FLING ///////

		public void startFling(int distance, int duration)
		{
			isFlingFinished = false;
			this.duration = duration;
			startTime = SystemClock.uptimeMillis();
			startPosition = currentPosition;
			flingDistance = distance;
			frameDelta = 0;
			durationInverse = 1.0f / this.duration;
			frameStep = Math.round(flingDistance / (duration / 16));
		}

		public void cancelFling()
		{
			isFlingFinished = true;
		}

		public boolean isFlingDone()
		{
			return isFlingFinished;
		}

		/**
		 * Call on each new frame for the animation. We determine how much time
		 * has elapsed since the last frame and then advance through the fling
		 * animation.
		 */
		public boolean advanceFling()
		{
			if (isFlingFinished)
			{
				return false;
			}

			int elapsedTime = (int) (SystemClock.uptimeMillis() - startTime);
			if (elapsedTime < duration)
			{
				float t = elapsedTime * durationInverse;

				float c = interpolator.getInterpolation(t);
				currentPosition = startPosition + Math.round(c * flingDistance);
				frameDelta = currentPosition - startPosition;
			}
			else
			{
				currentPosition = (int) (startPosition + flingDistance);
				frameDelta = currentPosition - startPosition;
				isFlingFinished = true;
			}
			return true;

		}

		/**
		 * lastFrameTime starts at release, so the first onFrame measures time from there.
		 */
		public void setFlingState(float x, float xv, float y, float yv, long currentTime)
		{
			flingX = x;
			velocityX = xv;
			flingY = y;
			velocityY = yv;
			lastFrameTime = currentTime;
		}

		public float getFlingX()
		{
			return flingX;
		}

		public float getVelocityX()
		{
			return velocityX;
		}

		public float getFlingY()
		{
			return flingY;
		}

		public float getVelocityY()
		{
			return velocityY;
		}

		public void resetVelocity()
		{
			velocityX = 0.0f;
			velocityY = 0.0f;
		}

		public boolean isSlow()
		{
			// Both velocities must be under 50 pixels per second.
			return (Math.abs(velocityY) < 50 && Math.abs(velocityX) < 50);
		}

		public void setUpperBound(float upper)
		{
			upperBound = upper;
		}

		public void setLowerBound(float lower)
		{
			lowerBound = lower;
		}

		/**
		 * Elapsed time is capped at 20 ms per step. Faster Y speeds get slower decay: 20000 px/s
		 * uses 0.980, and under 4000 uses 0.940.
		 */
		public void onFrame(long currentTime)
		{
			int targetFrameTime = (int) (currentTime - lastFrameTime);
			if (targetFrameTime > MAX_FRAME_MS)
			{
				// If this frame is significantly behind, fall back to a cap on
				// the max amount of time within a frame
				targetFrameTime = MAX_FRAME_MS;
			}
			int absVelocityY = (int) Math.abs(velocityY);
			if (absVelocityY >= 30000)
			{
				friction = 0.985f;
			}
			else if ((absVelocityY >= 15000) && (absVelocityY < 30000))
			{
				friction = 0.980f;
			}
			else if ((absVelocityY >= 4000) && (absVelocityY < 15000))
			{
				friction = 0.975f;
			}
			else
			{
				friction = 0.940f;
			}

			stepFling(targetFrameTime);
			lastFrameTime = currentTime;
		}

		/**
		 * Moves by velocity times seconds, then decays once per call whatever frameTime is.
		 * Example: vy 20000 over 16 ms adds 320 to flingY and leaves vy 19600. Hitting a bound
		 * pins the position and zeroes that velocity.
		 */
		protected void stepFling(int frameTime)
		{
			flingY += velocityY * frameTime / VELOCITY_UNITS;
			velocityY *= friction;
			flingX += velocityX * frameTime / VELOCITY_UNITS;
			velocityX *= friction;
			if (flingY <= lowerBound)
			{
				flingY = lowerBound;
				velocityY = 0.0f;
			}

			if (flingY >= upperBound)
			{
				flingY = upperBound;
				velocityY = 0.0f;
			}
			if (flingX >= 0)
			{
				flingX = 0;
				velocityX = 0.0f;
			}

			// The X range is [width*(1-zoom), 0]; width 1000 and zoom 2 give [-1000, 0].
			int limitX = (int) (getWidth() * (1.0f - zoomScale));

			if (flingX <= limitX)
			{
				flingX = limitX;
				velocityX = 0.0f;
			}
		}

		public void stopAll()
		{
			finishOverScroll();
			cancelFling();
			resetVelocity();
		}

		public boolean isIdle()
		{
			return isOverScrollFinished() && isSlow() && isFlingDone();
		}
	}

	/**
	 * Opens the scroll bounds and refreshes the item count on every change. An empty adapter
	 * forces a rebuild from position 0. When the list was at the top or at the old last item,
	 * positions are clamped and a rebuild is flagged; otherwise the attached children stay and the
	 * next layout only fills and recycles around them.
	 */
	class AdapterDataObserver extends DataSetObserver
	{

		AdapterDataObserver()
		{
			super();
		}

		@Override
		public void onChanged()
		{
			scroller.setUpperBound(Float.MAX_VALUE);
			scroller.setLowerBound(-Float.MAX_VALUE);
			int oldCount = itemCount;
			itemCount = adapter.getCount();
			if (itemCount == 0)
			{
				firstVisiblePosition = 0;
				lastVisiblePosition = -1;
				needsRelayout = true;
			}
			else
			{
				// If we were at the top or bottom (relative to previous scroll
				// range), snap to the new top or bottom.
				boolean atTop = firstVisiblePosition == 0;
				// Example: 10 items with last visible 9 growing to 15 counts as at the bottom, so
				// the rebuild fills in the new items below.
				boolean atBottom = lastVisiblePosition == oldCount - 1;
				if (atTop || atBottom)
				{
					firstVisiblePosition = Math.min(itemCount - 1, Math.max(firstVisiblePosition, 0));
					lastVisiblePosition = firstVisiblePosition - 1;
					needsRelayout = true;
				}
			}
			requestLayout();
		}

		@Override
		public void onInvalidated()
		{
			scroller.setUpperBound(Float.MAX_VALUE);
			scroller.setLowerBound(-Float.MAX_VALUE);
			itemCount = adapter.getCount();
			if (itemCount == 0)
			{
				firstVisiblePosition = 0;
				lastVisiblePosition = -1;
			}
			else
			{
				firstVisiblePosition = Math.min(itemCount - 1, Math.max(firstVisiblePosition, 0));
				lastVisiblePosition = firstVisiblePosition - 1;
			}
			// Always rebuilds, unlike onChanged, with the first position clamped into the new
			// range.
			needsRelayout = true;
			requestLayout();
		}
	}
}
