/*
 * Starts at 0.15, rises along a cubic to about 1 at t=0.667, then a quadratic brings it back to 0
 * at t=1, so the value goes out and back.
 */
package com.torbedor.iReader.ui.animation;

import android.view.animation.Interpolator;

/**
 * 阶段 01: 半部: 缓启动 尾部：高速运行(背景图向下移动) 阶段 02:出书
 */
public final class SoftLandingInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        float time = t;
        if (time <= 0.667) {
            return -3.237f * time * time * time + 3.039f * time * time + 0.687f * time + 0.150f;
        } else {
            return -7.897f * time * time + 10.162f * time - 2.265f;
        }
    }
}
