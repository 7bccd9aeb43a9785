/*
 * Static helpers that run View property animations on the preference page. translate and
 * animateProperties first set the start values and then animate to the end values.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.view.View;

/**
 * 偏好页的动画: 淡入淡出, 位移, 透明度与缩放; 时长为 0 时直接到终值
 */
public class PrefAnimator {
    public static final long DURATION = 300;

    /**
     * fade neither cancels a running animation nor takes a duration; it always runs DURATION ms
     * starting from fromAlpha.
     */
    public static void fade(View view, float fromAlpha, float toAlpha) {
        view.setAlpha(fromAlpha);
        view.animate().alpha(toAlpha).setDuration(DURATION).start();
    }

    public static void translate(View view, long duration, int[] from, int[] to) {
        // Cancelling first keeps an earlier animation from moving the view after the new start
        // values are set.
        view.animate().cancel();
        if (duration <= 0) {
            // from and to are {x, y} translations in pixels; only indexes 0 and 1 are read.
            view.setTranslationX(to[0]);
            view.setTranslationY(to[1]);
            return;
        }
        view.setTranslationX(from[0]);
        view.setTranslationY(from[1]);
        view.animate().translationX(to[0]).translationY(to[1]).setDuration(duration).start();
    }

    /**
     * A zero or negative duration sets alpha and both scales straight to their end values, with no
     * animation.
     */
    public static void animateProperties(View view, long duration, float fromAlpha, float toAlpha,
                                         float fromScaleX, float toScaleX, float fromScaleY, float toScaleY) {
        view.animate().cancel();
        if (duration <= 0) {
            view.setAlpha(toAlpha);
            view.setScaleX(toScaleX);
            view.setScaleY(toScaleY);
            return;
        }
        view.setAlpha(fromAlpha);
        view.setScaleX(fromScaleX);
        view.setScaleY(fromScaleY);
        view.animate().alpha(toAlpha).scaleX(toScaleX).scaleY(toScaleY).setDuration(duration).start();
    }
}
