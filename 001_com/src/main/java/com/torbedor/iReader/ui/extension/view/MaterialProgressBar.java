/*
 * Shows a spinning progress circle by hosting a MaterialProgressDrawable that this view sizes,
 * draws and stops. onSizeChanged fits the drawable into the largest centred square. onDraw paints
 * the optional background disc first and then the drawable. The drawable asks for redraws through
 * this view as its callback, and verifyDrawable accepts them. startProgressAnim and
 * stopProgressAnim pair the view's visibility with the animation, and detaching from the window
 * also stops it.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A turning circle that shows that something loads: startProgressAnim / stopProgressAnim, in the
 * colour of setProgressColor, on an optional round background.
 */
public class MaterialProgressBar extends View {

    private final MaterialProgressDrawable mDrawable;
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mCircleBackgroundEnabled;

    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDrawable = new MaterialProgressDrawable(context);
        mDrawable.setStyle(MaterialProgressDrawable.DEFAULT);
        mDrawable.setCallback(this);
        mBackgroundPaint.setColor(0xfffafafa);
    }

    public void setProgressColor(int color) {
        mDrawable.setColorSchemeColors(color);
        invalidate();
    }

    public void setCircleBackGroundColor(int color) {
        mBackgroundPaint.setColor(color);
        invalidate();
    }

    public void setCircleBackgroundEnabled(boolean enabled) {
        mCircleBackgroundEnabled = enabled;
        invalidate();
    }

    public void startProgressAnim() {
        setVisibility(VISIBLE);
        mDrawable.start();
    }

    public void stopProgressAnim() {
        mDrawable.stop();
        setVisibility(GONE);
    }

    /** Stops turning but stays shown as it is. */
    public void stopProgressAnimFillAfter() {
        mDrawable.stop();
    }

    @Override
    protected boolean verifyDrawable(android.graphics.drawable.Drawable who) {
        // Without accepting mDrawable here, View ignores the drawable's invalidations and the
        // circle would not advance between frames.
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses the largest centred square. For example, 120x80 gives size 80 at left 20, top 0, a
        // stroke of 80/12≈6.7 (never under 2), and a radius of 40−13.3≈26.7.
        int size = Math.min(w, h);
        int left = (w - size) / 2;
        int top = (h - size) / 2;
        mDrawable.setBounds(left, top, left + size, top + size);
        mDrawable.setStrokeWidth(Math.max(2f, size / 12f));
        mDrawable.setCenterRadius(size / 2f - size / 6f);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animation so it does not keep running after the view has left the window.
        mDrawable.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCircleBackgroundEnabled) {
            // The disc spans the shorter side, which is the same square the drawable was fitted
            // into.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mBackgroundPaint);
        }
        mDrawable.draw(canvas);
    }
}
