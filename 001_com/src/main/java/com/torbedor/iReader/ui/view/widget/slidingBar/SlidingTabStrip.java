/*
 * Every setter passes its value on to a superclass method under another name; each pair of
 * listener setters ends in the same superclass call. Only the indicator bottom margin is state of
 * its own. onDraw shifts the whole canvas up by that margin before the superclass draws, then
 * restores the canvas.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tab strip over a ViewPager of the chapter, font and book list screens: the strip of
 * TTSVoiceSelectSlidingTabStrip, set up under the names those screens use.
 */
public class SlidingTabStrip extends TTSVoiceSelectSlidingTabStrip {

    private int mIndicatorBottomMargin;

    public SlidingTabStrip(Context context) {
        super(context);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Told of the pager's page changes as well as the strip. */
    public void setDelegatePageListener(ViewPager.OnPageChangeListener listener) {
        setOnPageChangeListener(listener);
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        setOnPageChangeListener(listener);
    }

    public void setDelegateTabClickListener(OnTabClickListener listener) {
        setTabClickListener(listener);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        setTabClickListener(listener);
    }

    /** The indicator bar's height; 0 shows none. */
    public void setIndicatorHeight(int height) {
        setIndicatorBottomOffset(height);
    }

    /** The gap between the indicator bar and the strip's bottom edge. */
    public void setIndicatorBottomMargin(int margin) {
        mIndicatorBottomMargin = margin;
        invalidate();
    }

    /** The colour of the unselected tabs' titles. */
    public void setTabColor(int color) {
        setUnselectedTextColor(color);
        invalidate();
    }

    public void setTabHorizontalPadding(int padding) {
        setTabPadding(padding);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // save and restoreToCount keep the shift from reaching any later drawing on this canvas.
        int save = canvas.save();
        // Everything the superclass draws, tabs and indicator alike, moves up by the margin: with
        // a margin of 4, a line drawn at the bottom edge lands 4 px above it.
        canvas.translate(0, -mIndicatorBottomMargin);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
