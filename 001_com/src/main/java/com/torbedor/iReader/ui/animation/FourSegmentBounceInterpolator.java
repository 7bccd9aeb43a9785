/*
 * Four polynomials joined at t=0.125, 0.375 and 0.75. The output starts near 0, is about 0.16 at
 * t=0.125 and returns to 0 at t=1, so the animated value travels out and comes back.
 */
package com.torbedor.iReader.ui.animation;

import android.view.animation.Interpolator;

/**
 * 四份落在合适的位置
 */
public final class FourSegmentBounceInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        float time = t;
        // first quarter
        if (time <= 0.125f) {
            return -4.611f * time * time + 1.857f * time - 0.0001f;
        } else if (time > 0.125f && time <= 0.375f) {
            return -5.184f * time * time + 2.552f * time - 0.078f;
        } else if (time > 0.375f && time <= 0.75f) {
            return -2.730f * time * time * time + 4.960f * time * time - 0.625f * time - 0.169f;
        } else {
            return -3.264f * time * time + 1.712f * time + 1.552f;
        }
    }
}
