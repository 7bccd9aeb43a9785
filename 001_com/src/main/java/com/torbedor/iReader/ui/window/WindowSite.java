/*
 * Places a body view inside an AbsWindow at fixed pixel coordinates and animates it in and out
 * around a pivot. setBodyView must come before build, because build adds the body once, sized
 * mWidth by getBodyHeight() with margins mX and mY; a body set after build is never added.
 * contains tests the rectangle given to the constructor. The enter and close animations both run
 * on mBodyView and read the pivot each time they are created.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

/**
 * A small popup over the page at a given place and size (x, y, width, height in pixels), e.g. the
 * bubble of a note or a link. Its body (setBodyView) grows out of and shrinks back into the pivot
 * (setWindowPivotY, as fractions of the body); a touch outside it closes it.
 */
public class WindowSite extends AbsWindow {

    protected final int mX;
    protected final int mY;
    protected final int mWidth;
    protected final int mHeight;
    protected View mBodyView;
    private float mPivotX = 0.5f;
    /**
     * Defaults to 0, so without setWindowPivotY the body scales from the middle of its top edge,
     * since mPivotX starts at 0.5.
     */
    private float mPivotY;

    public WindowSite(Context context, int x, int y, int width, int height) {
        super(context);
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    /** pivotY: 0 grows from the body's top, 1 from its bottom; pivotX: the fraction of its width. */
    public void setWindowPivotY(float pivotY, float pivotX) {
        // The arguments come Y first, then X. They take effect on the next animation, because
        // createAnimation reads the fields each time it builds one.
        mPivotY = pivotY;
        mPivotX = pivotX;
    }

    public void setBodyView(View bodyView) {
        mBodyView = bodyView;
    }

    /**
     * Subclasses may override this to give the body another height; the layout in build reads it,
     * while contains uses mHeight.
     */
    protected int getBodyHeight() {
        return mHeight;
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        if (mBodyView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mWidth, getBodyHeight());
            params.leftMargin = mX;
            params.topMargin = mY;
            addView(mBodyView, params);
        }
    }

    @Override
    protected boolean contains(float x, float y) {
        return x >= mX && x < mX + mWidth && y >= mY && y < mY + mHeight;
    }

    private Animation createAnimation(boolean enter) {
        // Entering scales from 0.6 to 1 and fades from 0 to 1; closing runs the reverse, 1 to 0.6
        // and 1 to 0, both over 200 ms.
        float from = enter ? 0.6f : 1f;
        float to = enter ? 1f : 0.6f;
        // true makes the scale and the alpha share the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, mPivotX,
                Animation.RELATIVE_TO_SELF, mPivotY));
        set.addAnimation(new AlphaAnimation(enter ? 0f : 1f, enter ? 1f : 0f));
        set.setDuration(200);
        return set;
    }

    @Override
    public void onEnterAnimation() {
        onOpenAnimation(mBodyView, createAnimation(true));
    }

    @Override
    public void onCloseAnimation() {
        onCloseAnimation(mBodyView, createAnimation(false));
    }
}
