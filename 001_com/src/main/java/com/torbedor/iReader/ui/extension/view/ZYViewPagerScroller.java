/*
 * A Scroller that forces a fixed duration on every scroll once setZYDuration has been called;
 * until then it keeps the duration it is asked for.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/** The scroller that a ViewPager is given to flip its pages over a set time (setZYDuration, in ms). */
public class ZYViewPagerScroller extends Scroller {

    /**
     * Negative means no duration has been set; 0 or more overrides every scroll.
     */
    private int mDuration = -1;

    public ZYViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setZYDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mDuration < 0 ? duration : mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // Without an override, the four-argument form uses 250 ms; after setZYDuration(600), both
        // forms scroll for 600 ms.
        startScroll(startX, startY, dx, dy, mDuration < 0 ? 250 : mDuration);
    }
}
