/*
 * A ScrollView whose single content child can be dragged past the top or bottom and springs back
 * on release. Each ACTION_MOVE is measured against lastY. When the view sits at an edge in the
 * drag direction, or the child is exactly as tall as the view, handleTouch shifts the child by a
 * third of the move through layout(). The first such move saves the child's bounds in
 * originalBounds, and on ACTION_UP resetPosition restores and clears them. contentView is captured
 * only in onFinishInflate, so the child must come from inflation.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.android.internal.util.Predicate;

/**
 * Description: 当手势上下滑动时，ScrollView具有回弹动画
 */
public class ReboundScrollView extends ScrollView {

    public static final String TAG = "ReboundScrollView";
    /**
     * First child, set only in onFinishInflate. It stays null when the view is built in code, and
     * then onTouchEvent skips the rebound handling.
     */
    private View contentView;
    private float lastY;
    /**
     * Empty means no rebound offset is applied. It is filled at the first shifting move of a drag
     * and emptied by resetPosition.
     */
    private Rect originalBounds = new Rect();
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        // True for a mostly vertical move; with dx 2 and dy 10 it returns true.
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 当移动的距离x小于移动的距离y时拦截事件
            return Math.abs(distanceX) < Math.abs(distanceY);
        }
    };

    public ReboundScrollView(Context context) {
        super(context);
        initGestureDetector();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ReboundScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestureDetector();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records the touch-down Y so the first move is measured from the finger's start.
        // Interception then happens when the detector reports a vertical scroll and the content
        // exactly fills the view; otherwise ScrollView's own rule decides.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
        }
        // 判断内容高度是否等于ScrollView高度
        return (gestureDetector.onTouchEvent(ev) && contentView.getMeasuredHeight() == getHeight()) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // handleTouch runs before the superclass, so normal ScrollView scrolling still happens
        // alongside the shift.
        if (contentView != null) {
            handleTouch(ev);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 处理滑动事件
     */
    public void handleTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                // 重置位置
                if (hasOffset()) {
                    resetPosition();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float currentY = ev.getY();
                // Positive for a downward drag, negative for an upward one.
                int scrollPixel = (int) (currentY - lastY);
                if (Math.abs(scrollPixel) != 0 // 此判断避免滑动距离太小，对布局位置的不必要操作
                        // ScrollView到达顶部或者底部，并且滑动方向是下拉或上拉
                        && (isAtEdge(scrollPixel)
                        // 或者ScrollView内容填充高度等于ScrollView高度
                        || isChildFillingHeight())) {
                    // Bounds are captured only once per drag, so reset returns to the position
                    // before the drag rather than an intermediate one. The shift uses integer
                    // division: a 30 px move shifts the child 10 px, while a 2 px move passes the
                    // non-zero check but shifts nothing.
                    if (originalBounds.isEmpty()) {
                        originalBounds.set(contentView.getLeft(), contentView.getTop(),
                                contentView.getRight(), contentView.getBottom());
                    }
                    // 根据原始位置和移动的距离计算出需要的位置
                    // 除以3，使回弹效果缓慢一些
                    contentView.layout(contentView.getLeft(), contentView.getTop() + scrollPixel / 3,
                            contentView.getRight(), contentView.getBottom() + scrollPixel / 3);
                }
                // Updated on every move, shifted or not, so each step measures only the increment
                // since the previous event.
                lastY = currentY;
                break;
        }
    }

    /**
     * 恢复初始位置
     */
    public void resetPosition() {
        // 创建回弹位移动画
        TranslateAnimation animation = new TranslateAnimation(0, 0, 
                contentView.getTop(), originalBounds.top);
        // The animation only shows the motion over 200 ms. The layout call right after it puts the
        // child back at once, and the original bounds are then cleared.
        animation.setDuration(200L);
        contentView.startAnimation(animation);
        // 设置回到初始位置
        contentView.layout(originalBounds.left, originalBounds.top, originalBounds.right, originalBounds.bottom);
        // 清空原始位置
        originalBounds.setEmpty();
    }

    public boolean hasOffset() {
        return !originalBounds.isEmpty();
    }

    /**
     * 判断是否滑动到ScrollView边界
     */
    private boolean isAtEdge(int h) {
        // distance is the largest possible scrollY. A 1500 px child in a 1000 px view gives 500,
        // so at scrollY 500 an upward drag (h < 0) counts as the bottom edge.
        int distance = contentView.getMeasuredHeight() - getHeight();
        int scrollY = getScrollY();
        return (scrollY == 0 && h > 0) || (scrollY == distance && h < 0);
    }

    /**
     * Equal heights mean there is nothing to scroll, so a drag in either direction is allowed to
     * rebound.
     */
    private boolean isChildFillingHeight() {
        return contentView.getMeasuredHeight() == getHeight();
    }
}
