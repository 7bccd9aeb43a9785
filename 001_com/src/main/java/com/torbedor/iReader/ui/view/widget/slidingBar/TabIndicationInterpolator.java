/*
 * An abstract Interpolator type for tab indicators. The nested subclass passes every input to an
 * AccelerateDecelerateInterpolator, which follows a cosine curve mapping 0 to 0, 0.5 to 0.5 and 1
 * to 1.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/** How a tab strip's indicator moves from one tab to the next. */
public abstract class TabIndicationInterpolator implements Interpolator {

    /** Slow at both ends, fast in the middle. */
    public static class TabAccelerateDecelerateInterpolator extends TabIndicationInterpolator {
        private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

        @Override
        public float getInterpolation(float input) {
            return mInterpolator.getInterpolation(input);
        }
    }
}
