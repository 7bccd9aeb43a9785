/*
 * A FrameLayout that stacks pages and lets the user drag the top child sideways to uncover the
 * page beneath it. addView keeps one live child, or two when APP.is2Web is set, and moves older
 * ones into cachedViews; removeView brings the latest cached view back. onInterceptTouchEvent uses
 * the slope of the finger's path to decide whether a gesture is a drag. onTouchEvent then moves
 * the top child with scrollBy and, on release, settleWithVelocity picks a target for
 * startSnapAnimation. dispatchDraw advances the shared Scroller each frame, draws the shadow and
 * dim overlay, and removes a child that has slid a full width off. interceptEnabled and drawShadow
 * are switched off during programmatic slides and switched back on when they end.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class OnlineCoverViewContainer extends FrameLayout {
	/**
	 * Static, so it is shared by every instance; when false, the next gesture passes straight
	 * through, and the flag turns itself back on at DOWN/UP in interception or at CANCEL/UP in
	 * onTouchEvent.
	 */
	private static boolean enable = true;
	/** 无事情发生*/
	protected static final int STATE_IDLE = 0;
	/** 拖动状态*/
	protected static final int STATE_DRAGGING = 1;
	/** 设置状态*/
	protected static final int STATE_SETTLING = 4;
	/**
	 * Despite the name, initView multiplies this by screen density to give dragMinDistance; the
	 * drawn shadow is 5 dp wide.
	 */
	private static final int SHADOW_WIDTH_DP = 40;
	/**
	 * Base time in ms per unit of distance, used by computeDuration when there is no velocity.
	 */
	private static final int BASE_DURATION = 256;
	/**
	 * Upper bound in ms for every snap duration computed below.
	 */
	private static final int MAX_DURATION = 400;
	/**webview标识的下标*/
	private final static int VIEW_TAG_KEY = 50331648;

	/**
	 * Android level from which the dim overlay drawable is loaded and drawn; below it
	 * rightFrontground stays null.
	 */
	private static final int ICS_API_LEVEL = 14;

	/**
	 * Set on every measure pass; addPage falls back to the display width when this is still 0
	 * before the first measure.
	 */
	private int viewWidth; // 适应多种机型
	private float viewWidthFloat; // 适应多种机型
	private float pageWidth;

	/**
	 * Set to density × 40 and 20 times that, for example 80 and 1600 at density 2; these are the
	 * bounds clampDistance applies.
	 */
	private float dragMinDistance;
	private float dragMaxDistance;

	/**
	 * Movement from the down point must reach this distance before slope checks run; it also
	 * shifts the synthetic DOWN sent to a new top child.
	 */
	private int touchSlop;

	/** 当前拖拽滑动的状态*/
	protected int dragState;

	/** 最近一次的触屏事件位置*/
	protected float lastTouchX;

	/** 按下手指的位置*/
	private Point downPoint;
	/**移动点*/
	private Point movePoint;
	/**缓冲视图*/
	protected Scroller scroller;

	/** 自管理的速度跟踪工具，跟缓冲视图是两个不同时进行的手势*/
	private VelocityTracker velocityTracker;
	/**
	 * Set when a move past touch slop has a gradient below 2, so interception is abandoned for the
	 * rest of the gesture; cleared on every DOWN.
	 */
	private boolean ignoreTouch = false;
	/**手势*/
	private boolean childScrolled = false;
	/**
	 * Peak alpha of the dim overlay: 0.4 × 255 = 102 when the page has just moved, falling
	 * linearly to 0 at a full width.
	 */
	private float frontAlphaFactor = 0.4f;
	/**
	 * -1 means no clipping; any positive value hides everything drawn left of that x.
	 */
	private int clipLeft = -1;
	/** 是否可以向左划**/
	private boolean canScrollLeft = true;
	/** 是否可以向右划**/
	private boolean canScrollRight = true;
	/**
	 * When false, both touch methods defer to FrameLayout, so a programmatic slide cannot be
	 * grabbed mid-animation.
	 */
	boolean interceptEnabled = true;
	boolean drawShadow = true;
	/**
	 * hashCode of the top child when a drag began; a different value later means the top child has
	 * changed, and events are then forwarded to the new child.
	 */
	private int downChildHash = -1;
	/**
	 * True until a synthetic DOWN has been delivered to the new top child in onTouchEvent.
	 */
	private boolean pendingDown = false;
	private GradientDrawable leftShadow;
	private GradientDrawable rightShadow;
	private int shadowWidth;
	private Drawable rightFrontground;
	/**存储缓存页面*/
	public ArrayList<View> cachedViews = new ArrayList<View>();
	 private OnViewStateChangeListener viewStateChangeListener;

	public OnlineCoverViewContainer(Context context) {
		super(context);
		initView(context);
		if (false) {
			System.out.println(Predicate.class);
		}
	}

	public OnlineCoverViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		if (false) {
			System.out.println(Predicate.class);
		}
	}

	public OnlineCoverViewContainer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
		if (false) {
			System.out.println(Predicate.class);
		}
	}

	/** 
	  * @param enable 
	 *置disable or enable*/
	public static void setIsEnable(boolean enable) {
		OnlineCoverViewContainer.enable = enable;
		
	}

	/**
	 * 设置能否向左划
	 * 
	 * @param isCan
	 */
	public void setCanScrollLeft(boolean isCan) {
		this.canScrollLeft = isCan;
	}

	/**
	 * 设置能否向右划
	 * 
	 * @param isCan
	 */
	public void setCanScrollRight(boolean isCan) {
		this.canScrollRight = isCan;
	}
	
	 public void setOnViewStateChangeListener(OnViewStateChangeListener listener) {
	        viewStateChangeListener = listener;
	    }

	
	/**
	 * 设置绘制时左侧裁剪的位置
	 * @param ret
	 */
	public void setClipRet(int ret)
	{
		clipLeft = ret;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = getMeasuredWidth();
		viewWidthFloat = viewWidth;
		pageWidth = viewWidth;
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	 
	@Override
	protected void dispatchDraw(Canvas canvas) {

		// 左侧裁剪
		if(clipLeft > 0){
			// Clip runs from clipLeft to the right edge over the full height.
			canvas.clipRect(clipLeft, 0,getRight() ,getHeight());
		}
		
		if (getChildCount() <= 0) {
			super.dispatchDraw(canvas);
			return;
		}
		// The last child is the visible page; a negative scrollX means its content has moved
		// right, exposing a strip of width |scrollX| at the left where the page beneath shows.
		View view = getChildAt(getChildCount() - 1);
		final float scrollX = view.getScrollX();
		// With two attached children, the bottom one is hidden while the top page fully covers it
		// (scrollX 0) and shown again as soon as the top page moves; the posted check repeats the
		// condition at run time, since the page may have moved by then.
		if (APP.is2Web && getChildCount() > 1) // webview内存管理
		{
			if (scrollX == 0) {
				post(new Runnable() {
					{
						if (false) {
							System.out.println(Predicate.class);
						}
					}

					@Override
					public void run() {
						 
						View v = getChildAt(getChildCount() - 1);
						if (v.getScrollX() == 0 && getChildAt(0).isShown()) {
							getChildAt(0).setVisibility(View.INVISIBLE);
						}

					}
				});
			} else {
				if (!getChildAt(0).isShown()) {
					getChildAt(0).setVisibility(View.VISIBLE);
				}
			}
		}
		float scrollOffset = Math.abs(scrollX);
		// Children are drawn first so the shadow and overlay land on top of them.
		super.dispatchDraw(canvas);
		if (drawShadow) {
			canvas.save();
			canvas.translate(0, 0);
			if (scrollX < 0) {
				// The shadow sits just left of the moved page's left edge, at x = scrollOffset.
				leftShadow.setBounds((int) scrollOffset - shadowWidth, 0,
						(int) scrollOffset, getHeight());
				leftShadow.draw(canvas);
				if (Build.VERSION.SDK_INT >= ICS_API_LEVEL) {
					// 页面滑开之前，应该给上一页遮上一层灰色
					rightFrontground.setBounds(0, 0, (int) scrollOffset,
							getHeight());
					// Example: width 1080 and offset 540 give off 0.5 and alpha (0.4 − 0.2) × 255
					// = 51, so the uncovered page brightens as it is revealed.
					float off = scrollOffset / viewWidthFloat;
					rightFrontground
							.setAlpha((int) ((frontAlphaFactor - off
									* frontAlphaFactor) * 255));
					rightFrontground.draw(canvas);
				}
			}
			canvas.restore();
		}
		// Scroller is driven from here rather than computeScroll: each frame applies its position
		// to the top child and posts another frame while it runs.
		if (scroller.computeScrollOffset()) {
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			view.scrollTo(x, y);
			if (scroller.isFinished()) {
				// Ending at ±viewWidth means the page has left the screen, so it is removed and
				// removeView restores the page beneath; ending anywhere else is a snap back, so
				// touch and shadow return.
				if (x <= -viewWidth || x >= viewWidth) // 滑动出转场动画
				{
					removeView(view);
				} else {
					interceptEnabled = true;
					drawShadow = true;
				}
			}

			// 如果想要有可用的后效动画，需要刷新整个容器
			ViewCompat.postInvalidateOnAnimation(OnlineCoverViewContainer.this);
		}
	}

	/**
	 * The shadow gradients are 5 dp wide; the left one uses LEFT_RIGHT so it darkens towards the
	 * moving page's edge.
	 */
	private void initView(Context context) {
		shadowWidth = Util.dipToPixel2(getContext(), 5);
		leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
				0x00000000, 0x55333333 });
		rightShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {
				0x00000000, 0x55333333 });
		if (Build.VERSION.SDK_INT >= ICS_API_LEVEL) {
			rightFrontground = getResources().getDrawable(
					R.drawable.main_right_frontground);
		}
		dragMinDistance = getResources().getDisplayMetrics().density
				* SHADOW_WIDTH_DP;
		dragMaxDistance = dragMinDistance * 20;
		// One Scroller with a decelerate interpolator serves every snap, programmatic or
		// touch-driven.
		scroller = new Scroller(context, AnimationUtils.loadInterpolator(
				context, R.anim.interpolator_decelerate));
		
		dragState = STATE_IDLE;

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		downPoint = new Point();
		movePoint = new Point();

		setAlwaysDrawnWithCacheEnabled(false);
		setBackgroundDrawable(new ColorDrawable(0x00000000));

		setDrawingCacheEnabled(false);
		setWillNotCacheDrawing(false);
	}

	@Override
	public void addView(View child, int index) {
		interceptEnabled = true;
		super.addView(child, index);
		int size = APP.is2Web ? 2 : 1;
		if (getChildCount() > size) // drop last view
		{
			View old = getChildAt(0);
			if (!APP.is2Web) {
				try {
					// A View draws its background without its scroll offset, so this snapshot of
					// the old page stays put and appears in the strip the new page's content
					// slides away from.
					child.setBackgroundDrawable(captureViewAsDrawable(old));
				} catch (Throwable e) {
					LOG.E("log", e.getMessage());
				}

				// The old child's own background is a snapshot from an earlier add; its bitmap is
				// recycled before the reference is cleared, and failures are only logged.
				try {
					if (old.getBackground() != null)
						((BitmapDrawable) old.getBackground()).getBitmap()
								.recycle();
				} catch (Throwable e) {
					LOG.E("log", e.getMessage());
				}
				old.setBackgroundDrawable(null);
			}

			// The old view is kept for removeView to restore; removeViewInLayout detaches it
			// without requesting a new layout.
			cachedViews.add(old);
			removeViewInLayout(old);
		}
	}

	/**
	 * 增加页面
	 * 
	 * @param child
	 */
	public void addPage(View child, boolean isInstant) {

		if (viewWidth == 0)
			viewWidth = getContext().getResources().getDisplayMetrics().widthPixels;

		// Starting at 1 − viewWidth puts the content almost a full width to the right, and a delta
		// of viewWidth − 1 lands it at 0; for example, 1080 wide animates from −1079 to 0. Touch
		// and shadow stay off until dispatchDraw sees the scroller finish short of the edge.
		if (!isInstant)
			child.scrollTo(1 - viewWidth, 0);
		addView(child);
		if (!isInstant) {
			startSnapAnimation(1 - viewWidth, viewWidth - 1, 0, 0);
		}
		interceptEnabled = false;
		drawShadow = false;
	}

	/**
	 * add completed view to container
	 * @param child
	 */
	public  void slideInPage(View child)
	{
		// Same entry animation as addPage for a child that is already attached, without calling
		// addView.
		child.scrollTo(1 - viewWidth, 0);
		startSnapAnimation(1 - viewWidth,viewWidth - 1,0,0);
		interceptEnabled = false;
		drawShadow = false;
	}

	 

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			ignoreTouch = false;
			childScrolled = false;
		}
		if (!interceptEnabled)
			return super.onInterceptTouchEvent(ev);

		if (!enable) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN
					|| ev.getAction() == MotionEvent.ACTION_UP) {
				enable = true;
			}
			return super.onInterceptTouchEvent(ev);
		}
		boolean rs = false;
		int action = ev.getAction();
		// Once a drag is active, every further move is taken without rechecking its slope.
		if (action == MotionEvent.ACTION_MOVE && dragState != STATE_IDLE) {
			// 已在拖动中，直接拦截
			return true;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			lastTouchX = x;
			downPoint.x = (int) x;
			downPoint.y = (int) y;
			// A DOWN while a snap is still running is treated at once as a drag, so the finger
			// catches the moving page.
			if (scroller.isFinished()) {
				dragState = STATE_IDLE;
			} else {
				downChildHash = getChildAt(getChildCount() - 1).hashCode();
				pendingDown = true;
				dragState = STATE_DRAGGING;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			dragState = STATE_IDLE;
			break;
		}
		case MotionEvent.ACTION_MOVE:

			movePoint.x = (int) x;
			movePoint.y = (int) ev.getY();
			// Checks run only after the finger passes touch slop: a gradient above 4 starts a
			// drag, below 2 gives up for this gesture, and values in between wait for more
			// movement.
			int distance = Util.calculateA2B(downPoint, movePoint);
			float gradient = Util.calculateGradient(downPoint, movePoint);
			// 根据滑动角度判断是否拦截
			if (!ignoreTouch && distance >= touchSlop) {
				if (Math.abs(gradient) > 4) {
					lastTouchX = x;
					downChildHash = getChildAt(getChildCount() - 1).hashCode();
					pendingDown = true;
					dragState = STATE_DRAGGING;
				} else if (dragState != STATE_DRAGGING
						&& Math.abs(gradient) < 2) {
					ignoreTouch = true;
				}

			}

			break;
		}
		if (dragState != STATE_IDLE && !ignoreTouch) {
			rs = true;
		}
		return rs;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!interceptEnabled)
			return super.onTouchEvent(event);

		// The swipe is handled only when there is a page underneath, meaning a cached view or, in
		// is2Web mode, a second child. Java binds && tighter than ||, so this reads (cached
		// non-empty) || (is2Web && more than one child).
		if (cachedViews != null && cachedViews.size() != 0 || APP.is2Web
				&& getChildCount() > 1) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ignoreTouch = false;
				childScrolled = false;
			}
			if (!enable) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					enable = true;
				}
				return super.onTouchEvent(event);
			}
			float x = event.getX();
			float y = event.getY();
			boolean rs = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// A DOWN on the page stops a running snap so the finger takes over; a DOWN in the
				// uncovered strip left of the page (see isTouchOnPage) lets the snap run on.
				if (!scroller.isFinished() && isTouchOnPage(x, y)) {
					abortScroll();
				}
				lastTouchX = x;
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE: {
				View old = getChildAt(getChildCount() - 1);
				// 自行计算velocity
				int xVelocity = 0;
				int yVelocity = 0;
				if (velocityTracker != null) {
					// 添加最终的滑动
					velocityTracker.addMovement(event);
					// 以1000ms为基准量，来计算当前的滑动速度
					velocityTracker.computeCurrentVelocity(1000);
					xVelocity = (int) velocityTracker.getXVelocity();
					yVelocity = (int) velocityTracker.getYVelocity();
				}

				settleWithVelocity(xVelocity, yVelocity);
				final boolean isDraged = dragState != STATE_IDLE;
				dragState = STATE_IDLE;

				// If the top child changed during the drag, the release goes to that child too, so
				// its own gesture ends cleanly.
				if (isDraged && old.hashCode() != downChildHash) {
					rs = old.dispatchTouchEvent(event);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				movePoint.x = (int) event.getX();
				movePoint.y = (int) event.getY();
				View old = getChildAt(getChildCount() - 1);
				// While a snap runs, moves in the uncovered strip are consumed without moving
				// anything.
				if (!scroller.isFinished() && !isTouchOnPage(x, y)) {
					rs = true;
					break;
				}
				if (dragState != STATE_IDLE) {
					// For a new top child, the move either scrolls the page or goes to the child.
					// A gradient of 2 or more before the child has scrolled, or a page already
					// offset, keeps it with the container. Otherwise the child gets a DOWN shifted
					// by touchSlop, then the move, and its result is returned.
					if (old.hashCode() != downChildHash) {
						int distance = Util
								.calculateA2B(downPoint, movePoint);
						float gradient = Util.calculateGradient(downPoint,
								movePoint);
						if (distance < touchSlop) {
							break;
						}
						if ((!childScrolled && Math.abs(gradient) >= 2)
								|| old.getScrollX() != 0) {

						} else {
							childScrolled = true;
							lastTouchX = x;
							if (pendingDown) {
								pendingDown = false;
								MotionEvent down = MotionEvent.obtain(event);
								down.setLocation(down.getX() + touchSlop,
										down.getY());
								down.setAction(MotionEvent.ACTION_DOWN);
								old.dispatchTouchEvent(down);
								down.recycle();
							}
							return old.dispatchTouchEvent(event);
						}
					} else {
						pendingDown = false;
					}
				}
				// deltaX is positive when the finger moves left, which raises scrollX and moves
				// the content left; the two guards below return false without scrolling when that
				// direction is disabled.
				final float deltaX = lastTouchX - x;
				lastTouchX = x;
				if (velocityTracker == null)
					velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
				final float oldScrollX = old.getScrollX();
				final float scrollX = oldScrollX + deltaX;
				if (!this.canScrollLeft && scrollX > 0.0f) {// 不能向左滚屏则返回
					return false;
				}
				if (!this.canScrollRight && scrollX < 0.0f) {// 不能向右滚屏则返回
					return false;
				}

				// Stops a move that would carry the page beyond a full width in the direction it
				// is already displaced. Example: width 1080, old −1000, delta −100 gives −1100, so
				// the page stays at −1000; from 0 this never breaks.
				if ((oldScrollX < 0.0f || scrollX > viewWidth)
						&& (oldScrollX > 0.0f || scrollX < -viewWidth)) {
					break;
				}
				old.scrollBy((int) deltaX, 0);
				ViewCompat.postInvalidateOnAnimation(this);
				break;
			}
			}
			return rs;
		} else {
			return super.onTouchEvent(event);
		}
	}

	
	@Override
	public void removeView(View view) {
		// Detaches the page and clears its tag and scroll, then notifies the listener and
		// re-enables touch and shadow; the latest cached view is reattached behind at index 0.
		if (APP.is2Web) {
			super.removeView(view);
			view.setTag(VIEW_TAG_KEY, null);
			view.scrollTo(0, 0);
			if (viewStateChangeListener != null) {
	            viewStateChangeListener.onViewRemoved(view);
	        }
			interceptEnabled = true;
			drawShadow = true;
			if (cachedViews != null && cachedViews.size() > 0) {
				View old = cachedViews.get(cachedViews.size() - 1);
				old.setVisibility(View.VISIBLE);
				addViewInLayout(old, 0, old.getLayoutParams());
				cachedViews.remove(old);

			}
		} else {
			// Acts only with fewer than two children and a non-empty cache; otherwise the call
			// does nothing. The latest cached view is reattached behind, and the one before it
			// becomes its snapshot background so it can later slide off too.
			if (getChildCount() < 2 && cachedViews != null
					&& cachedViews.size() > 0) {
				final View old = cachedViews.get(cachedViews.size() - 1);
				try {
					if (cachedViews.size() >= 2) {
						old.setBackgroundDrawable(captureViewAsDrawable(cachedViews
								.get(cachedViews.size() - 2)));
					}
				} catch (Throwable e) {
					LOG.E("log", e.getMessage());
				}

				addViewInLayout(old, 0, old.getLayoutParams());
				cachedViews.remove(old);
				interceptEnabled = false;
				drawShadow = false;
				postDelayed(new Runnable() {
					{
						if (false) {
							System.out.println(Predicate.class);
						}
					}

					@Override
					public void run() {
						// After 200 ms, the removed view's snapshot bitmap is recycled and the
						// view is detached and reset; then the listener is told, and touch and
						// shadow return.
						try {
							if (view.getBackground() != null)
								((BitmapDrawable) view.getBackground())
										.getBitmap().recycle();
						} catch (Throwable e) {
							LOG.E("log", e.getMessage());
						}
						view.setBackgroundDrawable(null);
						OnlineCoverViewContainer.super.removeView(view);
						view.setTag(VIEW_TAG_KEY, null);
						view.scrollTo(0, 0);
			            
						if (viewStateChangeListener != null) {
							viewStateChangeListener.onViewRemoved(view);
						}
						interceptEnabled = true;
						drawShadow = true;
					}
				}, 200);
			}
		}
	}

	private void reloadWebView(CustomWebView view) {
		// Reloads only when the web view has a non-empty original URL, stopping any load in
		// progress first.
		if (!TextUtils.isEmpty(view.getOriginalUrl())) {
			view.stopLoading();
			view.reload();
		}
	}

	/*
	 * 创建接点重置操作。
	 */
	protected void resetTouch() {

		// Ends a drag and releases the VelocityTracker; the next DOWN or MOVE obtains a fresh one.
		dragState = STATE_IDLE;
		if (velocityTracker != null)
			velocityTracker.recycle();
		velocityTracker = null;
	}

	private boolean isTouchOnPage(float x, float y) {
		View top = getChildAt(getChildCount() - 1);
		// True when x lies right of |scrollX|, that is, outside the strip left uncovered by the
		// top page.
		return x > Math.abs(top.getScrollX());
	}

	private void settleWithVelocity(int xVelocity, int yVelocity) {
		resetTouch();
		if (getChildCount() <= 0) {
			return;
		}
		View top = getChildAt(getChildCount() - 1);
		int scrollX = top.getScrollX();
		// A fling needs more than twice the system minimum fling velocity. Moving right from a
		// negative scrollX finishes off to −viewWidth, and moving left from a positive one
		// finishes at +viewWidth; otherwise the page returns to 0. Example: width 1080, scrollX
		// −400, velocity 3000 gives delta −680, ending at −1080, where dispatchDraw removes it.
		if ((Math.abs(xVelocity) > ViewConfiguration.get(getContext())
				.getScaledMinimumFlingVelocity() << 1)) {
			if (xVelocity > 0) {
				if (scrollX < 0) {
					startSnapAnimation(scrollX, -(viewWidth + scrollX),
							xVelocity, yVelocity);
				} else {
					startSnapAnimation(scrollX, -scrollX, xVelocity, yVelocity);
				}
				BEvent.event("visitPage");
				return;
			} else if (xVelocity < 0) {
				if (scrollX > 0) {
					startSnapAnimation(scrollX, viewWidth - scrollX, xVelocity,
							yVelocity);
				} else {
					startSnapAnimation(scrollX, -scrollX, xVelocity, yVelocity);
				}
				return;
			}
		}
		int scrollOffset = Math.abs(scrollX);
		// A slow release decides by distance: past half the width when moved left, or past 30 %
		// when moved right. Example: width 1080, scrollX −400: 400 > 324, so the page slides off.
		if (scrollX > 0) {
			if (scrollX > getMeasuredWidth() * 0.5) {
				startSnapAnimation(scrollX, viewWidth - scrollX, xVelocity,
						yVelocity);
			} else {
				startSnapAnimation(scrollX, -scrollX, xVelocity, yVelocity);
			}
		} else if (scrollX < 0) {
			if (scrollOffset > viewWidth * 0.3) {
				startSnapAnimation(scrollX, -(viewWidth + scrollX), xVelocity,
						yVelocity);
			} else {
				startSnapAnimation(scrollX, scrollOffset, xVelocity, yVelocity);
			}
		} else {
			// Here scrollX is 0, so scrollOffset is 0 and for any non-negative width the method
			// returns without animating.
			if (scrollOffset > viewWidth * 0.3) {
				int offset = scrollOffset - viewWidth;
				if (offset > 0) {
					startSnapAnimation(scrollX, offset, xVelocity, yVelocity);
				} else if (scrollOffset - viewWidth < 0) {
					startSnapAnimation(scrollX, offset, xVelocity, yVelocity);
				}
			} else {
				return;
			}
		}

	}

	/**
	 * Because dispatchDraw applies positions only while computeScrollOffset reports running, the
	 * top child keeps the position last drawn.
	 */
	protected void abortScroll() {
		if (scroller != null && !scroller.isFinished())
			scroller.abortAnimation();
	}

	private void startSnapAnimation(int start, int delta, int xVelocity,
			int yVelocity) {
		// A zero delta starts nothing. Only a positive xVelocity shortens the duration; otherwise
		// a width-based time is used, and the result is capped at MAX_DURATION.
		if (delta != 0) {
			final int tagWidth = getMeasuredWidth();
			int duration = MAX_DURATION;
			int width = 0;

			// Snaps from a rest or right-moved position towards 0 or a full width are timed by
			// viewWidthFloat, giving 400 ms when getWidth equals the measured width.
			if (start <= 0
					&& (start + delta == viewWidthFloat || start + delta == 0)) {
				width = (int) viewWidthFloat;
				duration = (int) (getWidth() * MAX_DURATION / viewWidthFloat);
			} else {
				width = getWidth();
			}
			int oneWidth = width / 2;

			// 滑动距离占比，最大为1
			float swipeProgress = Math.min(1f,
					1.0f * Math.abs(delta) / width);
			float distance = oneWidth + oneWidth
					* Util.distanceInfluenceForSnapDuration(swipeProgress);

			if (xVelocity > 0) {
				duration = 4 * Math.round(1000 * Math.abs(distance / xVelocity));
			}

			duration = Math.min(duration, MAX_DURATION);
			scroller.startScroll(start, 0, delta, 0, duration);

			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	 public void snapToPage(){
		if(getChildCount() <= 0){
			return;
		}
		 View top = getChildAt(getChildCount() - 1);
		 int scrollX = top.getScrollX();
		 // A page moved left finishes off to +viewWidth; for scrollX ≤ 0 the delta is 0, so
		 // nothing is animated.
		 if(scrollX > 0){
			  startSnapAnimation(scrollX, viewWidth - scrollX, 0, 0);
		 }else{
			 startSnapAnimation(scrollX, 0, 0, 0);
		 }
	 }
	 
	 
	public void restorePreviousView() {
		// Runs only when no snap is active. It restores the oldest cached view behind the top page
		// and slides the top page from 0 to −viewWidth. When that animation finishes, dispatchDraw
		// removes the page.
		if (scroller != null && scroller.isFinished()) {
			((Activity) getContext()).getParent();
			interceptEnabled = false;
			if (cachedViews != null && cachedViews.size() > 0) {

				try {
					if (getChildCount() > 0) {
						View old = cachedViews.get(0);
						// In is2Web mode the cached view replaces the bottom child. Otherwise its
						// snapshot becomes the bottom child's background, and it stays as the only
						// cached view.
						if (APP.is2Web && getChildCount() > 1) {
							super.removeView(getChildAt(0));
							addViewInLayout(old, 0, old.getLayoutParams());
							cachedViews.clear();
						} else {
							getChildAt(0).setBackgroundDrawable(
									captureViewAsDrawable(old));

							cachedViews.clear();
							cachedViews.add(old);

						}
					}
				} catch (Throwable e) {
					LOG.E("log", e.getMessage());
				}

			}
			startSnapAnimation(0, -viewWidth, 0, 0);
		}
	}

	@TargetApi(12)
	public BitmapDrawable captureViewAsDrawable(View view) {
		// Renders the view at its current size into an opaque ARGB_8888 bitmap; a zero width or
		// height makes createBitmap throw, which callers catch and log.
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		bmp.setHasAlpha(false);
		Canvas canvas = new Canvas(bmp);
		view.draw(canvas);
		return new BitmapDrawable(bmp);
	}

	public void settleToEdge() {
		// Only starts once any snap has ended. A page at rest or moved right slides off to
		// −viewWidth; a page moved left gets delta 0 and stays put.
		if (!isScrollIdle())
			return;
		if (getChildCount() <= 0) {
			return;
		}
		View top = getChildAt(getChildCount() - 1);
		int scrollX = top.getScrollX();
		if (scrollX <= 0) {
			startSnapAnimation(scrollX, -(viewWidth + scrollX), 0, 0);
		} else {
			startSnapAnimation(scrollX, 0, 0, 0);
		}
		drawShadow = false;
	}

	/**
	 * 按横纵方向的速度（或距离）加权计算动画时长
	 * 
	 * @param dx
	 * @param dy
	 * @param xvel
	 * @param yvel
	 * @return 动画时长
	 */
	@SuppressWarnings("unused")
	private int computeBlendedDuration(int dx, int dy, int xvel, int yvel) {

		// Each velocity is clamped first. An axis is weighted by its share of the total speed, or
		// by its share of the distance when its velocity is 0, and the two durations are blended
		// with those weights.
		xvel = clampDistance(xvel, (int) dragMinDistance, (int) dragMaxDistance);
		yvel = clampDistance(yvel, (int) dragMinDistance, (int) dragMaxDistance);
		final int absDx = Math.abs(dx);
		final int absDy = Math.abs(dy);
		final int absXvel = Math.abs(xvel);
		final int absYvel = Math.abs(yvel);
		final int addedVel = absXvel + absYvel;
		final int addedDistance = absDx + absDy;

		final float xweight = xvel != 0 ? (float) absXvel / addedVel
				: (float) absDx / addedDistance;
		final float yweight = yvel != 0 ? (float) absYvel / addedVel
				: (float) absDy / addedDistance;
		final int xduration = computeDuration(dx, xvel, 2);
		final int yduration = computeDuration(dy, yvel, 2);

		return (int) (xduration * xweight + yduration * yweight);
	}

	/**
	 * 计算单方向的动画时长
	 * 
	 * @param dx
	 * @param xvel
	 * @return
	 */
	private int computeDuration(int dx, int xvel, int velUnit) {

		// Example: width 1080, dx 540 gives ratio 0.5, where sineInfluence is 0, so the distance
		// is 540. A velocity of 2700 gives 4 × round(200) = 800 ms, capped to 400. With no
		// velocity, dx 2 and velUnit 2 give 256 × 2 = 512 ms, also capped to 400.
		if (dx == 0) {
			return 0;
		}
		int width = viewWidth;
		int halfWidth = width / 2;
		final float distanceRatio = Math.min(1f, (float) Math.abs(dx) / width);
		final float distance = halfWidth + halfWidth
				* sineInfluence(distanceRatio);

		float velocity = Math.abs(xvel);
		int duration = 0;
		if (velocity > 0) {
			// 4倍屏幕的时间换算，1秒内匀速完成距离
			duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
		} else {
			// 无速度时按距离计算时长
			final float pageDelta = 1 + (float) Math.abs(dx) / velUnit;
			duration = (int) (BASE_DURATION * pageDelta);
		}
		return Math.min(duration, MAX_DURATION);
	}

	/**
	 * 正弦曲线影响因子
	 * 
	 * @param f
	 * @return
	 */
	private float sineInfluence(float f) {
		// Returns 0 at f = 0.5, negative below and positive above, so longer moves stretch the
		// effective distance.
		return (float) Math.sin((float) ((f - 0.5f) * 0.4712389167638204));
	}

	/**
	 * 将速度限制在范围内，过小时取0
	 * 
	 * @param velocity
	 * @param min
	 * @param max
	 * @return
	 */
	private int clampDistance(int velocity, int min, int max) {
		// Example: with min 80 and max 1600, a velocity of 50 returns 0, −2000 returns −1600, and
		// 500 returns 500.
		int delta = Math.abs(velocity);
		if (delta < min) {
			return 0;
		}

		if (delta > max) {
			return velocity > 0 ? max : -max;
		}
		return velocity;
	}

	public boolean isScrollIdle() {
		// Also idle when the scroller has reached its final x but has not yet been marked
		// finished.
		return scroller.isFinished()
				|| scroller.getFinalX() == scroller.getCurrX();
	}

	/**
	 * 清空缓存页面
	 */
	public void clearCachedViews() {
		// Only forgets the cached views; addView already detached them.
		if (cachedViews != null) {
			cachedViews.clear();
		}
	}

	@Override
	public boolean addViewInLayout(View child, int index,
			ViewGroup.LayoutParams params) {
		return super.addViewInLayout(child, index, params);
	}

	public OnlineCoverView getPreviousView() {
		// Prefers the latest cached view, else the bottom child, which is the current page when
		// only one child exists; both are cast to OnlineCoverView.
		if (cachedViews.size() > 0) {
			return (OnlineCoverView) cachedViews.get(cachedViews.size() - 1);
		} else {
			return (OnlineCoverView) getChildAt(0);
		}
	}

	public OnlineCoverView getCurrentView() {
		if (getChildCount() > 0) {
			return ((OnlineCoverView) getChildAt(getChildCount() - 1));
		} else {
			return null;
		}
	}
	 /**
	  * Listener set through setOnViewStateChangeListener; removeView calls onViewRemoved after a
	  * page has been detached and reset.
	  */
	 public interface OnViewStateChangeListener {
	        void onViewRemoved(View view);
	        void onStateChanged(boolean isEnableSlide);

	         
	    }
	
}
