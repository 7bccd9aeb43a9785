/*
 * Starts and ends at 1 and falls near 0 around t=0.75 (0.8 at t=0.125). On a 0.2 to 1.0 scale,
 * that means full size, shrink to about 0.2, then back.
 */
package com.torbedor.iReader.ui.animation;

import android.view.animation.Interpolator;

/**
 * 弹簧, 小到大，大到小，小到大
 */
public final class SpringOvershootInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {

        float time = t;
        if (time <= 0.125f) {
            return 5.12f * time * time - 2.24f * time + 1.0f;
        } else if (time <= 0.750f) {
            return 2.12f * time * time * time - 7.84f * time * time + 4.59f * time + 0.07f;
        } else {
            return 5.76f * time * time - 6.08f * time + 1.32f;
        }

    }
}
