/*
 * Animates a view's real layout height between two pixel values by rewriting LayoutParams.height
 * on each frame and requesting layout, so the parent lays out the neighbouring views again.
 */
package com.torbedor.iReader.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows or shrinks a view's layout height from start to end pixels, so the views around it move
 * along (a plain view Animation only moves what is drawn).
 */
public class ViewAnimation extends Animation {

    private final View view;
    private final float start;
    private final float end;

    public ViewAnimation(View view, float start, float end) {
        this.view = view;
        this.start = start;
        this.end = end;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        // Linear blend: start 0 and end 200 at interpolatedTime 0.25 give a height of 50; the int
        // cast truncates any fraction.
        params.height = (int) (start + (end - start) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the framework this animation changes the view's bounds.
        return true;
    }
}
