/*
 * ScrollView acting as a nested-scrolling parent. It collapses its content by up to
 * maxScrollDistance (the search title bar height by default) and passes leftover scroll to a
 * registered NestedScrollingChild. It accepts vertical nested scrolls, and its pre-scroll and
 * scroll callbacks go through consumeScrollY, which keeps its own scroll within
 * 0..maxScrollDistance. Flings are taken only while moving toward an end not yet reached. When the
 * nested scroll stops, it snaps to fully collapsed or fully expanded depending on which half the
 * position is in. It never intercepts touches and ignores child focus requests.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.LOG;

public class CustomNestedScrollView extends ScrollView implements NestedScrollingParent {
    private int maxScrollDistance;
    private NestedScrollingChild nestedChild;

    public CustomNestedScrollView(Context context) {
        super(context);
        initView(context);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void initView(Context context) {
        setOverScrollMode(OVER_SCROLL_NEVER);
        // The helper must exist before any nested callback, since those callbacks delegate to it.
        parentHelper = new NestedScrollingParentHelper(this);
        maxScrollDistance = (int) context.getResources().getDimension(R.dimen.search_title_bar_height);
    }

    private NestedScrollingParentHelper parentHelper;

    public void setMaxScrollDistance(int distance) {
        maxScrollDistance = distance;
    }

    public void setNestedScrollingChild(NestedScrollingChild child) {
        this.nestedChild = child;
    }

    /*
     * 检测接受嵌套滑动后的回调。可能只是有些属性改变，不具体移动位置 child:其直接子容器 target：实际发生嵌套滑动的那个
     * NestedScrollingChild axes： 支持的滑动方向（水平、垂直）
     */
    @Override
    public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
        parentHelper.onNestedScrollAccepted(child, target, nestedScrollAxes);
        // 开始嵌套滑动，通知每一个直接父容器
        if (null != nestedChild) {
            // Starts a nested scroll on the registered child, so that child can pass scroll on to
            // its own parents.
            nestedChild.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        }
    }

    /*
     * 停止滑动
     */
    @Override
    public void onStopNestedScroll(View target) {
        parentHelper.onStopNestedScroll(target);
        if (null != nestedChild) {
            nestedChild.stopNestedScroll();
        }
        // Snap: with max 100, scrollY 60 (over 50) scrolls by 40 to 100, while scrollY 40 scrolls
        // by -40 to 0.
        if (getScrollY() > maxScrollDistance / 2) {
            smoothScrollBy(0, maxScrollDistance - getScrollY());
        } else {
            smoothScrollBy(0, -getScrollY());
        }
    }

    /*
     * 处于一个正在滑动状态
     */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Only what the target left unconsumed is taken here; the remainder is forwarded to the
        // registered child.
        int consumed = consumeScrollY(dyUnconsumed);
        int unconsumed = dyUnconsumed - consumed;

        if (null != nestedChild) {
            // 最后通知到嵌套滑动的最开始地方
            nestedChild.dispatchNestedScroll(0, consumed, 0, unconsumed, null);
    	}
    }

    private int consumeScrollY(int dy) {
        int consumed;

        // Collapsing is clamped to what is left: scrollY 80, max 100, dy 50 gives dy 20. The value
        // returned is dy before the 0.6 scaling in scrollBy, so the view moves 12 pixels while 20
        // is reported.
        if (dy > 0 && getScrollY() < maxScrollDistance) {
            if (maxScrollDistance - getScrollY() < dy) {
                dy = maxScrollDistance - getScrollY();
            }
            scrollBy(0, dy);
            consumed = dy;
        } else if (dy < 0 && getScrollY() > 0) {
            // Expanding is clamped so the scroll never goes below 0.
            if (getScrollY() + dy <= 0) {
                dy = -getScrollY();
            }
            scrollBy(0, dy);
            consumed = dy;
        } else {
            consumed = 0;
        }

        return consumed;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() < 1) {
            super.onLayout(changed, l, t, r, b);
            return;
		}

        View child = getChildAt(0);
        // Places the single child at the padding origin at its measured size; exceptions are only
        // logged, and super runs only when the bounds changed.
        try {
            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());

        }

        if (!changed)
            return;

        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Empty, so focus changes inside the content never scroll this view.
     */
    @Override
    public void requestChildFocus(View child, View focused) {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onInterceptTouchEvent(ev);
        // super still sees each event to keep its own state, but touches are never intercepted.
        return false;
    }

    @Override
    public void scrollBy(int x, int y) {
        // Every scrollBy call, including those from consumeScrollY, moves 60% truncated: 20
        // becomes 12.
        super.scrollBy(x, (int) (y * 0.6));
    }

    // 在父容器滑动之间的回调。当 NestedScrollingParent 和 NestedScrollingChild 都是系统 view 或者提供
    // NestedScroll 特性的 ViewGroup 的时候，父容器会先消耗需要滑动的距离的即先检测是否需要滚动（具体看源码深入理解）
    // @param target 实际发生嵌套滑动的那个 NestedScrollingChild
    // @param dx 水平方向需要滑动的距离
    // @param dy 垂直方向需要滑动的距离
    // @param consumed 经过父控件消耗后剩余的距离的数组：consumed[0] 水平消耗了多少 consumed[1]垂直消耗了多少
    // consumed数组保存着父容器消耗的距离,子控件根据consumed值计算子控件当前需要滑动的距离
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        int consumedY = consumeScrollY(dy);
        // 将y轴消耗具体数值返给子控件
        consumed[0] = 0;
        consumed[1] = consumedY;
    }

    /*
     * 滑动的时候回调。即， velocity速度方向决定
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Returns true whenever the child did not consume the fling, even if flingIfScrollable
        // declined it.
        if (!consumed) {
            flingIfScrollable((int) velocityY);
            return true;
        }
        return false;
    }

    /*
     * NestedScrollingChild 在 fling 之前回调
     */
    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Flings here first whenever this view can still move in the fling's direction.
        return flingIfScrollable((int) velocityY);
    }

    /*
     * 检测嵌套滑动的支持方向是水平还是垂直
     */
    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }

    /*
     * 判断是否支持嵌套滑动的方向 nestedScrollAxes: SCROLL_AXIS_VERTICAL 垂直 SCROLL_AXIS_NONE
     * 无方向 SCROLL_AXIS_HORIZONTAL 水平 child:直接父容器 target:实际要嵌套滑动的 NestedScrollingChild
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Accepts any nested scroll whose axes include vertical.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
	}

    private boolean flingIfScrollable(int velocityY) {
        // Positive velocity only while not fully collapsed, negative only while not at the top.
        boolean flingScrollable = (getScrollY() < maxScrollDistance && velocityY > 0) || (getScrollY() > 0 && velocityY < 0);
        if (flingScrollable) {
            fling(velocityY);
        }
        return flingScrollable;
	}
}
