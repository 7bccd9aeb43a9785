/*
 * Draws ITEM_COUNT bars side by side, bottom-aligned inside the padding, and measures itself to
 * fit them exactly. startAnim runs an endless 0-to-1 animator whose value becomes mPhase and
 * forces a redraw each frame. onDraw asks isAnimating to choose between a moving sine wave of
 * heights and a fixed short/tall pattern. endAnim drops the animator and resets mPhase, so the
 * next start begins at phase 0. The first-visible report is tried on attach and on every
 * visibility change, and goes to whichever call first finds the view shown with a listener set.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.xincao.likan.R;

/**
 * The entry to the audio book that is playing: a few bars that rise and fall while it plays
 * (startAnim / endAnim) and stand still otherwise. A click tells the IEventListener, and so does
 * the first time the view is shown.
 */
public class PlayTrendsView extends View {

    /**
     * onFirstVisible is called at most once per view, from tellFirstVisible; onClick is called on
     * every click.
     */
    public interface IEventListener {
        void onClick();

        void onFirstVisible();
    }

    /**
     * Four bars: onMeasure, onDraw and the per-bar phase offset i / ITEM_COUNT all depend on this
     * count.
     */
    private static final int ITEM_COUNT = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private int mItemLong;
    private int mItemPad;
    private int mItemWidth;
    private int mAnimColor = Color.GRAY;
    /**
     * 0 means unset; onDraw then uses mAnimColor for the idle bars as well.
     */
    private int mFilterColor;
    private boolean mApplyTheme = true;
    /**
     * Set once the listener has been told and never cleared, so onFirstVisible fires at most once
     * per instance.
     */
    private boolean mFirstVisibleTold;
    /**
     * Latest animator value, in [0, 1]; onDraw reads it only while animating.
     */
    private float mPhase;
    private ValueAnimator mAnimator;
    private IEventListener mEventListener;

    public PlayTrendsView(Context context) {
        this(context, null);
    }

    public PlayTrendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read before setViewCustom below, because dp() needs the density.
        mDensity = context.getResources().getDisplayMetrics().density;
        setViewCustom(dp(14), dp(2), dp(2));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEventListener != null) {
                    mEventListener.onClick();
                }
            }
        });
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: at density 1.5, dp(14) = (int) (21 + 0.5) = 21 and dp(3) =
        // (int) (4.5 + 0.5) = 5.
        return (int) (value * mDensity + 0.5f);
    }

    /** The bars' greatest height, the gap between them and their width, in pixels. */
    public void setViewCustom(int itemLong, int itemPad, int itemWidth) {
        mItemLong = itemLong;
        mItemPad = itemPad;
        mItemWidth = itemWidth;
        // The sizes feed onMeasure, so a new layout pass is needed, not only a redraw.
        requestLayout();
    }

    /** The larger size used on the reader's title bars. */
    public void setViewBig() {
        setViewCustom(dp(18), dp(3), dp(3));
    }

    public void setDefaultPadding() {
        setPadding(dp(10), dp(10), dp(10), dp(10));
    }

    /** Whether the bars take the theme's title colour; false keeps the colours set here. */
    public void setApplyTheme(boolean applyTheme) {
        mApplyTheme = applyTheme;
        invalidate();
    }

    /** The bars' colour while playing. */
    public void setAnimColor(int color) {
        mAnimColor = color;
        invalidate();
    }

    /** The bars' colour while nothing plays; 0 uses the playing colour. */
    public void setColorFilter(int color) {
        mFilterColor = color;
        invalidate();
    }

    public void setEventListener(IEventListener listener) {
        mEventListener = listener;
    }

    public boolean isAnimating() {
        return mAnimator != null && mAnimator.isRunning();
    }

    public void startAnim() {
        // A second start while running is ignored, so repeated calls don't stack animators.
        if (isAnimating()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        // One 0-to-1 sweep every 800 ms, repeated until endAnim or detach.
        mAnimator.setDuration(800);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void endAnim() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // Phase goes back to 0 so the next start begins from a known state; the redraw shows the
        // idle pattern.
        mPhase = 0f;
        invalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        tellFirstVisible();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        tellFirstVisible();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops frame callbacks from invalidating a detached view; mAnimator is kept, but a
        // cancelled animator no longer runs, so isAnimating turns false.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void tellFirstVisible() {
        // isShown needs this view and all its ancestors visible and attached, so a listener set
        // later is told only on the next attach or visibility change.
        if (!mFirstVisibleTold && mEventListener != null && isShown()) {
            mFirstVisibleTold = true;
            mEventListener.onFirstVisible();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Four widths plus the three gaps between them: with the defaults at density 2 and no
        // padding, 4*4 + 3*4 = 28 px wide, and 28 px tall.
        int width = ITEM_COUNT * mItemWidth + (ITEM_COUNT - 1) * mItemPad + getPaddingLeft() + getPaddingRight();
        int height = mItemLong + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact parent size replace the wanted size, and an at-most size cap
        // it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean playing = isAnimating();
        // Idle bars take mFilterColor unless it is 0; playing bars always take mAnimColor.
        int color = playing || mFilterColor == 0 ? mAnimColor : mFilterColor;
        if (mApplyTheme) {
            // With the theme applied, the theme's title colour overrides whichever colour was
            // chosen above.
            color = ThemeManager.getInstance().getColor(R.color.theme_big_title_color);
        }
        mPaint.setColor(color);
        // Bars grow upward from the inner edge of the bottom padding.
        int bottom = getHeight() - getPaddingBottom();
        int left = getPaddingLeft();
        for (int i = 0; i < ITEM_COUNT; i++) {
            // Playing: |sin| keeps each height between 30 % and 100 % of mItemLong, and each bar
            // runs a quarter sweep behind the one before; at mPhase 0, bar 1 is 0.3 + 0.7 *
            // sin(pi/4) ≈ 0.79. Idle: even bars stand at 40 % and odd bars at 60 %.
            float rate = playing
                    ? 0.3f + 0.7f * (float) Math.abs(Math.sin(Math.PI * (mPhase + i / (float) ITEM_COUNT)))
                    : 0.4f + 0.2f * (i % 2);
            float top = bottom - mItemLong * rate;
            canvas.drawRect(left, top, left + mItemWidth, bottom, mPaint);
            left += mItemWidth + mItemPad;
        }
    }
}
