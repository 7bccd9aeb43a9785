/*
 * A horizontal paging container base: it decides when a touch becomes a horizontal drag, moves its
 * content with scrollBy while the finger moves, and runs animated scrolls through a Scroller that
 * computeScroll steps frame by frame. Subclasses supply two hooks: canScrollBy allows or blocks
 * each move step, and onReleaseFling picks where to settle on release, usually through
 * startScrollX. The intercept and touch handlers share scrollState and lastTouchX, so a gesture
 * first seen in onInterceptTouchEvent carries on in onTouchEvent.
 */
package com.torbedor.iReader.ui.animation;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * @Description 横向滚动
 */
public abstract class AbsHScroller extends ViewGroup {
    /**
     * Snap distance in dp; init converts it to pixels for snapThreshold.
     */
    private static final int SNAP_DP = 16;

    /**
     * Touch states kept in scrollState; the base class intercepts whenever the state is not
     * MODE_IDLE.
     */
    protected static final int MODE_IDLE = 0;
    protected static final int MODE_DRAGGING = 1;
    protected static final int MODE_SETTLING = 3;

    /**
     * x方向最大加速度
     */
    protected int maxWidth;
    /**
     * y方向最大加速度
     */
    protected int maxVerticalLength;
    /**
     * 触摸波动补偿值
     */
    protected int snapThreshold;
    protected int pageOffset;
    /**
     * Platform touch slop in pixels; a move shorter than this never starts a drag.
     */
    private int touchSlop;
    protected Scroller scroller;
    protected int scrollState;
    private Point downPoint;
    private Point movePoint;
    protected int screenWidth;
    protected int screenHeight;

    /**
     * 上次x坐标记录
     */
    protected float lastTouchX;

    /**
     * Quintic ease-out, (t-1)^5+1, maps 0 to 0 and 1 to 1 and rises fast early: t=0.5 gives
     * 1-0.03125=0.96875, so an animated page move covers almost all its distance in the first half
     * of its duration.
     */
    private static final Interpolator SCROLL_INTERPOLATOR = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    public AbsHScroller(Context context) {
        super(context);
        init(context);
    }

    public AbsHScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public AbsHScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors, so the scroller and the pixel values exist before any
     * touch or layout call.
     */
    private void init(Context context) {

        scroller = new Scroller(context, SCROLL_INTERPOLATOR);
        scrollState = AbsHScroller.MODE_IDLE;

        ViewConfiguration.get(context);
        final float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The 16 dp snap distance in pixels, e.g. 48 px at density 3.
        snapThreshold = (int) (SNAP_DP * density);
        downPoint = new Point();
        movePoint = new Point();
        // 屏幕宽度
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The framework calls this on each draw; while the Scroller still has an offset, it moves
     * there and posts another invalidate so the next frame comes. This is what makes startScrollX
     * animate. Child drawing caches are switched off on every call, including after the animation
     * ends.
     */
    @Override
    public void computeScroll() {

        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
        enableChildrenDrawingCache(false);
    }

    /**
     * Decides whether to take the gesture from children. Once a drag or settle is under way, every
     * move is taken. Otherwise a move becomes a drag only when it is at least touchSlop from the
     * down point and mostly horizontal.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Always take care of the touch gesture being complete.
        if (action == MotionEvent.ACTION_MOVE && scrollState != AbsHScroller.MODE_IDLE) {
            // Scroll to follow the motion event
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                movePoint.x = (int) x;
                movePoint.y = (int) ev.getY();
                final int distance = distanceBetween(downPoint, movePoint);
                final float slopeX = slopeRatio(downPoint, movePoint);
                // slopeX is dx/dy from the down point, so |slopeX|>3 means horizontal travel is
                // over three times the vertical. dx=30, dy=8 gives 3.75 and starts a drag; dx=30,
                // dy=12 gives 2.5 and leaves the touch to the children.
                if (distance >= touchSlop && Math.abs(slopeX) > 3.0f) {
                    scrollState = AbsHScroller.MODE_DRAGGING;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                /*
                 * remember location of down touch make sure that we remember where we started
				 */
                lastTouchX = x;
                downPoint.x = (int) x;
                downPoint.y = (int) y;
                // A down that arrives while the Scroller is still animating counts as dragging at
                // once, so the touch catches the moving page instead of going to a child.
                scrollState = scroller.isFinished() ? AbsHScroller.MODE_IDLE : AbsHScroller.MODE_DRAGGING;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag.
                scrollState = AbsHScroller.MODE_IDLE;
                break;

            default:
                // do nothing
                break;
        }

        // / The only time we want to intercept motion events is if we are in the
        // drag mode.
        return scrollState != AbsHScroller.MODE_IDLE;
    }

    /**
     * A down stops any running animation. Each move scrolls by the finger's step when canScrollBy
     * allows it. Up or cancel hands the release to onReleaseFling before the state returns to
     * idle. It always returns true, so the rest of the gesture keeps arriving here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // / The user is beginning a new touch gesture. Abort all
                // previous events.
                abortScroll();
                lastTouchX = x;
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left: lastTouchX 500 and x 470 give scrollBy(30,
                // 0). lastTouchX is updated even when the step is refused.
                final int deltaX = (int) (lastTouchX - x);
                if (canScrollBy(getScrollX(), getScrollY(), x, y, deltaX)) {
                    scrollBy(deltaX, 0);
                }
                lastTouchX = x;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // x - lastTouchX has the opposite sign of the move delta and covers only the step
                // since the last move event.
                onReleaseFling(action, (int) x, (int) y, (int) (x - lastTouchX));
                resetTouchState();
                break;

            default:
                // do nothing
                break;
        }
        return true;
    }

    /**
     * Animates dx pixels from fromX over duration ms with vertical held at 0; invalidate leads to
     * computeScroll, which applies each step.
     */
    public void startScrollX(int fromX, int dx, int duration) {
        scroller.startScroll(fromX, 0, dx, 0, duration);
        invalidate();
    }

    /**
     * The horizontal position stays at 0 for the whole run.
     */
    public void startScrollY(int fromY, int dy, int duration) {
        scroller.startScroll(0, fromY, 0, dy, duration);
        invalidate();
    }

    /**
     * set the fling maximum X distance
     * 
     * @param max
     */
    public void setScrollerMaxWidth(int max) {
        // Each setter clears the other limit, so after either call only one of maxWidth and
        // maxVerticalLength is non-zero.
        this.maxVerticalLength = 0;
        this.maxWidth = max;
    }

    /**
     * set the fling maximum Y distance
     * 
     * @param max
     */
    public void setScrollerVMaxLength(int max) {
        this.maxVerticalLength = max;
        this.maxWidth = 0;
    }

    /**
     * Euclidean distance truncated to int, e.g. offsets 3 and 4 give 5.
     */
    private int distanceBetween(Point p1, Point p2) {
        final int x = p1.x - p2.x;
        final int y = p1.y - p2.y;
        return (int) Math.sqrt((x * x + y * y));
    }

    /**
     * The cast comes before the division, so this is float division: equal y values give an
     * infinite ratio, and identical points give NaN, whose comparisons are all false.
     */
    private float slopeRatio(Point p1, Point p2) {
        return (float) (p1.x - p2.x) / (p1.y - p2.y);
    }

    /**
     * Called on up or cancel with the release position and a deltaX whose meaning is set by the
     * caller: the last step here, a velocity in ScrollerFullScreenHorizontal.
     */
    protected abstract void onReleaseFling(int action, int x, int y, int deltaX);

    /**
     * Returns whether a move of deltaX from (oldX, oldY) may be applied; false leaves the content
     * where it is for that step.
     */
    protected abstract boolean canScrollBy(int oldX, int oldY, float x, float y, int deltaX);

    protected void abortScroll() {
        if (scroller != null && !scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    /**
     * Only clears the drag state; lastTouchX and the Scroller are left as they are.
     */
    protected void resetTouchState() {
        scrollState = MODE_IDLE;
    }

    /**
     * Enables the drawing cache for each child of this viewGroup that is not gone.
     * 
     * @param enabled
     *            true to enable the cache, false to dispose of it
     */
    protected void enableChildrenDrawingCache(boolean enabled) {
        // GONE children keep their cache setting; invisible ones are included.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            if (view.getVisibility() != GONE) {
                view.setDrawingCacheEnabled(enabled);
            }
        }
    }
}
