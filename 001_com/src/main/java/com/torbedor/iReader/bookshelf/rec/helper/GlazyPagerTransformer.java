/*
 * Scales and fades each pager page by its distance from the centered page, working that distance
 * out from the page's own place rather than using the position the pager hands in.
 */
package com.torbedor.iReader.bookshelf.rec.helper;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages of the shelf recommendation pager: the page in the middle stands at full size, the
 * pages beside it shrink and fade as they move away.
 */
public class GlazyPagerTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.9f;
    private static final float MIN_ALPHA = 0.6f;
    private final ViewPager viewPager;

    public GlazyPagerTransformer(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void transformPage(View page, float position) {
        // With page margins or padding the center page's position is offset; measure from it.
        int width = viewPager.getMeasuredWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight();
        // Before the pager is measured the width is 0; the given position is then kept, and there
        // is no division by zero.
        if (width > 0) {
            position = (float) (page.getLeft() - viewPager.getScrollX() - viewPager.getPaddingLeft()) / width;
        }
        // Clamped at 1, so pages two or more away look like the direct neighbours: 0.5 gives scale
        // 0.95 and alpha 0.8, and 1 or more gives 0.9 and 0.6.
        float distance = Math.min(1f, Math.abs(position));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
