/*
 * A ViewPager whose paging can be blocked through the APP scroll flag, and which keeps a vertical
 * offset applied as its own translationY. While APP.getEnableScrollToRigh() returns false, touches
 * are not intercepted and are consumed without paging. The first non-move event then sets the flag
 * back to true. The offset works in two modes: when mIsCanSpread is true it uses mOffset, and
 * otherwise it uses mScroll, which is clamped to [0, mScrollTag].
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

public class InterceptScrollViewPager extends ViewPager {
    private float mOffset;

    public int mScrollTag;
    private float mScroll;

    private boolean mIsCanSpread = true;


    public InterceptScrollViewPager(Context context) {
        super(context);
        init(context);
    }

    public InterceptScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Example: a dimension of 200 px gives a threshold of 199.
        mScrollTag = getResources().getDimensionPixelOffset(R.dimen.book_library_offset) - 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!APP.getEnableScrollToRigh()) {
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToRight(true);
            }
            return false;
        } else {
            try {
                // Exceptions from the pager's own handling are logged and reported as not
                // intercepted or not handled.
                return super.onInterceptTouchEvent(event);
            } catch (Throwable e) {
                if (e != null) LOG.e(e);
            }
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!APP.getEnableScrollToRigh()) {
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToRight(true);
                if (event.getAction() == (MotionEvent.ACTION_UP)) {
                    // ACTION_UP still reaches the pager so that its end-of-gesture handling runs.
                    return super.onTouchEvent(event);
                }
            }
            return true;
        } else {
            try {
                return super.onTouchEvent(event);
            } catch (Throwable e) {
                if (e != null) LOG.e(e);
            }
            return false;
        }
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // The pager never asks its children whether they can scroll horizontally, so a swipe pages
        // even over a horizontally scrollable child.
        return false;
    }


    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    public void detachViewFromParent(View child) {
        super.detachViewFromParent(child);
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
    }

    public void setOffset(float offset) {
        mOffset = offset;
        // Without spread mode the offset is stored but does not move the view.
        if (mOffset > 0 && mIsCanSpread) {
            setTranslationY(mOffset);
        }
    }


    public float getScrollOffset() {
        if (!mIsCanSpread) {
            return mScroll;
        } else {
            return 0;
        }
    }

    public void setScrollTo(float offset) {
        mScroll = offset;

        if (mScroll < 0) {
            mScroll = 0;
        }

        // Reaching the threshold switches to spread mode. Example: with the threshold at 199,
        // setScrollTo(250) sets both values to 199 and translates by 199.
        if (mScroll >= mScrollTag) {
            mScroll = mScrollTag;
            mOffset = mScrollTag;
            mIsCanSpread = true;
        }

        resetTranslationY();
    }

    public boolean isCanSpread() {
        return mIsCanSpread;
    }

    public void setIsCanSpread(boolean canspread) {
        mIsCanSpread = canspread;
        if (mIsCanSpread) {
            // Entering spread mode drops the scroll value, so mOffset alone drives the
            // translation.
            mScroll = 0;
        }
        resetTranslationY();
    }

    private void resetTranslationY() {
        if (mOffset > 0 && mIsCanSpread) {
            setTranslationY(mOffset);
        } else if (mScroll > 0 && !mIsCanSpread) {
            setTranslationY(mScroll);
        } else {
            setTranslationY(0);
        }
    }

    public boolean isScrollTop() {
        // True only outside spread mode while the scroll value is below the threshold.
        if (!mIsCanSpread && !(mScroll >= mScrollTag)) {
            return true;
        } else {
            return false;
        }
    }

    public float getOffset() {
        // Returns the same value that resetTranslationY applies as translationY.
        if (mOffset > 0 && mIsCanSpread) {
            return mOffset;
        } else if (mScroll > 0 && !mIsCanSpread) {
            return mScroll;
        } else {
            return 0f;
        }
    }
}
