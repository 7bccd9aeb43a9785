/*
 * A full-width horizontal pager. Visible children are laid out side by side, drags move the
 * content through the base class, and on release the horizontal velocity decides whether to go one
 * page back, one forward, or snap to the nearest page. currentPage and pageCount track the
 * position; scrollToPage animates there and reports to a PageChangeListener. During a gesture it
 * passes APP.setEnableScrollToRight true only while the finger moves right on page 0. With one
 * page the content never moves.
 */
package com.torbedor.iReader.ui.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.torbedor.iReader.app.APP;

/**
 * 全翻水平
 */
public class ScrollerFullScreenHorizontal extends AbsHScroller {

    /**
     * 页数
     */
    private int pageCount;
    /**
     * 当前页
     */
    private int currentPage;
    /**
     * 速度检测
     */
    private VelocityTracker velocityTracker;

    /**
     * 滚动监听
     */
    private PageChangeListener onChangeViewListener;

    public ScrollerFullScreenHorizontal(Context context) {
        super(context);
    }

    public ScrollerFullScreenHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollerFullScreenHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Places visible children side by side from x=0 at their measured size and counts them into
     * pageCount; three children 1080 px wide go at 0, 1080 and 2160.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();

        int left = 0;
        pageCount = 0;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }
            final int width = child.getMeasuredWidth();
            if (maxWidth == 0) {
                // When no limit was set, the first visible child sets maxWidth to half its width,
                // e.g. 1080 gives 540. That value is both the release-velocity threshold and the
                // rounding offset in snapToNearestPage.
                maxWidth = width >> 1;
            }
            final int height = child.getMeasuredHeight();
            child.layout(left, 0, left + width, height);
            left += width;
            pageCount++;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0, count = getChildCount(); i < count; i++) {
            // Each child gets this view's own specs, so every page is as wide as the container.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Re-applies the current page's scroll after every measure, so a size change keeps the
        // same page in view.
        scrollTo(currentPage * width, 0);
    }

    /**
     * Only updates lastTouchX and the APP flag; the base class still decides whether to intercept.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                APP.setEnableScrollToRight(false);
                lastTouchX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                final int deltaX = (int) (lastTouchX - x);
                lastTouchX = x;
                // deltaX<0 means the finger moved right.
                APP.setEnableScrollToRight(currentPage == 0 && deltaX < 0);
                break;
            default:
                // do nothing
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();
        final int action = ev.getAction();
        int deltaX = 0;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The tracker is obtained here or on the first applied move, and released on up or
                // cancel.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }
                // / The user is beginning a new touch gesture. Abort all
                // previous events.
                if (!scroller.isFinished()) {
                    abortScroll();
                }
                lastTouchX = x;
                APP.setEnableScrollToRight(false);
                break;
            case MotionEvent.ACTION_MOVE:
                deltaX = (int) (lastTouchX - x);
                enableChildrenDrawingCache(true);
                // With one page or none, moves never scroll.
                if (pageCount > 1) {// 单页 禁止移动
                    if (canScrollBy(getScrollX(), getScrollY(), x, y, deltaX)) {
                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain();
                        }
                        velocityTracker.addMovement(ev);
                        // lastTouchX advances only on an applied step, so refused steps add up and
                        // are measured from the last point that scrolled.
                        lastTouchX = x;
                        scrollBy(deltaX, 0);
                    }
                }
                APP.setEnableScrollToRight(currentPage == 0 && deltaX < 0);
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    // 1000 gives pixels per second, positive when the finger moved right. Without
                    // a tracker, deltaX stays 0 and the release snaps.
                    velocityTracker.computeCurrentVelocity(1000);
                    deltaX = (int) velocityTracker.getXVelocity();
                }
                // 多于一页时才处理滑动
                if (pageCount > 1) {
                    onReleaseFling(action, (int) x, (int) y, deltaX);
                }
                resetTouchState();
                recycleVelocityTracker();
                break;
            // Cancel ignores velocity and settles on the nearest page.
            case MotionEvent.ACTION_CANCEL:
                if (pageCount > 1) {
                    snapToNearestPage();
                }
                resetTouchState();
                recycleVelocityTracker();
                break;
            default:
                // do nothing
                break;
        }
        return true;
    }

    protected void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * deltaX is a velocity. Faster than maxWidth to the right goes back a page, faster to the left
     * goes forward, anything else snaps. With maxWidth 540, 800 px/s to the right on page 2 goes
     * to page 1.
     */
    @Override
    protected void onReleaseFling(int action, int x, int y, int deltaX) {
        if (deltaX > maxWidth && currentPage > 0) {
            // / left fling
            scrollToPage(currentPage - 1);
        } else if (deltaX < -maxWidth && currentPage < pageCount - 1) {
            scrollToPage(currentPage + 1);
        } else {
            snapToNearestPage();
        }
    }

    /**
     * 滚动到某页
     * 
     * @param page
     *            page
     */
    public void scrollToPage(int page) {
        // Clamped to the valid range; with pageCount 0, the inner min gives -1 and the result is
        // 0.
        page = Math.max(0, Math.min(page, pageCount - 1));
        final int oldScrollX = getScrollX();
        final int newScrollX = screenWidth * page;
        if (oldScrollX != newScrollX) {
            // The duration equals the pixel distance in ms, so moving 1080 px takes 1080 ms.
            final int dx = getWidth() * page - oldScrollX;
            startScrollX(oldScrollX, dx, Math.abs(dx));
            // currentPage and the listener are updated when the animation starts, not when it
            // finishes.
            currentPage = page;
            if (onChangeViewListener != null) {
                onChangeViewListener.onPageChanged(currentPage, getChildAt(currentPage));
            }
        } else {
            // Landing on the page already shown reports a reselect, except at scroll 0, where
            // nothing is reported.
            if (onChangeViewListener != null && oldScrollX != 0) {
                onChangeViewListener.onPageReselected(getChildAt(currentPage));
            }
        }
    }

    /**
     * 滚动到最近的页
     */
    public void snapToNearestPage() {
        // Adding maxWidth rounds to the nearest page when it is half a page. With screenWidth 1080
        // and maxWidth 540, scrollX 600 gives 1140/1080 = 1 and scrollX 500 gives 1040/1080 = 0.
        scrollToPage((getScrollX() + maxWidth) / screenWidth);
    }

    @Override
    protected boolean canScrollBy(int oldX, int oldY, float x, float y, int deltaX) {
        // Refuses a step that starts at or left of 0 and moves left, or starts at or past the last
        // page and moves right. With three children and width 1080, the right limit is scrollX
        // 2160.
        return (oldX > 0 || deltaX >= 0) && (oldX < (getChildCount() - 1) * screenWidth || deltaX <= 0);
    }

    /**
     * 设置滚动监听
     * 
     * @param onChangeViewListener
     *            onChangeViewListener
     */
    public void setOnChangeViewListener(PageChangeListener onChangeViewListener) {
        this.onChangeViewListener = onChangeViewListener;
    }

    /**
     * 获得当前页
     * 
     * @return int
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * 获得总页数
     * 
     * @return int
     */
    public int getPageCount() {
        return pageCount;
    }

}
