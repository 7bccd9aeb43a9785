/*
 * Holds at 1 until t=0.375, then a cubic dips (about 0.57 at t=0.6) and climbs back to about 1.01
 * at t=1.
 */
package com.torbedor.iReader.ui.animation;

import android.view.animation.Interpolator;

/**
 * 落下来
 */
public final class HoldThenDropInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        float time = t;
        if (time <= 0.375f)
            return 1.00f;
        else {
            return 24.75f * time * time * time - 44.05f * time * time + 23.070f * time - 2.760f;
        }
    }
}
