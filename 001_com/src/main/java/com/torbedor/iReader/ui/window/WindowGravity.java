/*
 * Window that places a caller-supplied body view according to bodyGravity: centred, in the title
 * bar slot, in the bottom slot, or vertically centred against the right or left edge. setBodyView
 * and setBodyGravity must be called before build, because build reads both. Only TOP and BOTTOM
 * get enter and close animations, using the animations set by the caller if there are any and the
 * bundled slide or panel animations if not. Other gravities show and hide with no animation of
 * their own.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.vellelor.xincao.likan.R;

public class WindowGravity extends WindowBase {
    /**
     * The caller supplies this view, and build adds it to a slot of the window; it must not be
     * null when build runs.
     */
    protected View mBodyView;
    private Animation startAnimation;
    private Animation closeAnimation;
    /**
     * Defaults to 0, which matches no case, so build adds no body until a gravity is set.
     */
    private int bodyGravity;

    public WindowGravity(Context context) {
        super(context);
    }

    public WindowGravity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The hard-coded left and right alignments are deliberate, so the lint warning about them is
     * suppressed.
     */
    @SuppressLint("RtlHardcoded")
    @Override
    public void build(int anchor) {
        super.build(anchor);
        enableAnimation();
        // The values are matched exactly: RIGHT or LEFT alone, without CENTER_VERTICAL, adds no
        // body.
        switch (bodyGravity) {
            case Gravity.CENTER:
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                mBodyView.setLayoutParams(lp);
                addRoot(mBodyView);
                break;
            case Gravity.TOP:
                addTitleBar(mBodyView);
                break;
            case Gravity.BOTTOM:
                addButtom(mBodyView);
                break;
            // The right and left variants differ only in horizontal alignment. Both are centred vertically
            // and added to the root.
            case Gravity.RIGHT | Gravity.CENTER_VERTICAL:
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp2.addRule(RelativeLayout.CENTER_VERTICAL);
                lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mBodyView.setLayoutParams(lp2);
                addRoot(mBodyView);
                break;
            case Gravity.LEFT | Gravity.CENTER_VERTICAL:
                RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp3.addRule(RelativeLayout.CENTER_VERTICAL);
                // No horizontal rule is added, so RelativeLayout's default left placement supplies
                // the left alignment.
                mBodyView.setLayoutParams(lp3);
                addRoot(mBodyView);
                break;
        }
    }

    @Override
    public void onEnterAnimation() {
        // Centred and side gravities have no case here, so they get no enter animation.
        switch (bodyGravity) {
            case Gravity.TOP:
                onStartTitleAnimation(startAnimation == null ? AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top) : startAnimation);
                break;
            case Gravity.BOTTOM:
                onStartButtomAnimation(startAnimation == null ? AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter) : startAnimation);
                break;
        }
    }

    @Override
    public void onCloseAnimation() {
        switch (bodyGravity) {
            case Gravity.TOP:
                onCloseTitleAnimation(closeAnimation == null ? AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top) : closeAnimation);
                break;
            case Gravity.BOTTOM:
                onCloseButtomAnimation(closeAnimation == null ? AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit) : closeAnimation);
                break;
        }
    }

    /**
     * Set before the window opens; a null value falls back to the default for the gravity.
     */
    public void setStartAnimation(Animation animation) {
        this.startAnimation = animation;
    }

    public void setCloseAnimation(Animation animation) {
        this.closeAnimation = animation;
    }

    public void setBodyGravity(int gravity) {
        this.bodyGravity = gravity;
    }

    public View getBodyView() {
        return mBodyView;
    }

    public void setBodyView(View bodyView) {
        this.mBodyView = bodyView;
    }
}
