/*
 * Draws a small live indicator: a stretched background bitmap, five round-capped vertical bars and
 * a text label right-aligned after them. Measurement builds the content size from the padding, the
 * bar geometry and the text width. layoutLines then fills linePoints with each bar's resting
 * segment, which onDraw hands to drawLines. startPlay runs an endlessly repeating one-second
 * animator whose updates rewrite only the bars' y values through updateBars and updateLine, and
 * stopPlay cancels it and restores the resting heights. Detaching stops playback and records
 * whether it was running, so the next attach can resume it.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

import com.torbedor.iReader.tools.StringUtil;

@VersionCode(7320000)
public class LivingStreamerView extends View {
    /**
     * Length of one animation cycle in milliseconds; the animator repeats it forever.
     */
    public static final int ANIMATION_DURATION = 1000;
    /**
     * Bar heights as fractions of maxLineHeight; heightRatio picks the resting ones and updateBars
     * interpolates between resting and alternate ones.
     */
    public static final float FULL_SCALE = 1.0f;
    public static final float HALF_SCALE_1 = 0.5f;
    public static final float FULL_SCALE_1 = 1.0f;
    public static final float FULL_SCALE_2 = 1.0f;
    public static final float HALF_SCALE_2 = 0.5f;
    public static final float POINT_SIX_SCALE = 0.6f;
    public static final float FULL_SCALE_3 = 1.0f;
    public static final float HALF_SCALE_3 = 0.5f;
    public static final float FULL_SCALE_4 = 1.0f;
    public static final float HALF_SCALE_4 = 0.5f;

    public static final int LINE_COUNT = 5;
    /**
     * Extra pixels added to the measured width after the text.
     */
    public static final int TRAILING_GAP = Util.dipToPixel2(1);
    /**
     * Shifts the bars and the text down by this many pixels from the true vertical centre.
     */
    public static final int TOP_OFFSET = Util.dipToPixel2(1);
    public Paint linePaint;
    public Paint bitmapPaint;
    public Paint textPaint;
    public int lineColor;
    public int maxLineHeight;
    public int lineWidth;
    public int lineSpace;
    /**
     * Four floats per bar (x0, y0, x1, y1), the layout Canvas.drawLines expects; x0 equals x1, so
     * each segment is vertical.
     */
    public float[] linePoints = new float[4 * LINE_COUNT];
    public Bitmap background;
    public Rect bounds;
    /**
     * Set by the animator's start callback and cleared on end or cancel. It stops
     * startLoopAnimator from restarting a running loop and is read on detach.
     */
    public boolean animating;
    public ValueAnimator animator;
    public String livingStr;
    /**
     * Width of livingStr in textPaint, cached by measureWidth and used by onDraw to right-align
     * the label.
     */
    public int textWidth;
    /**
     * True when the view was detached mid-animation.
     */
    public boolean paused;

    public LivingStreamerView(Context context) {
        this(context, null);
    }

    public LivingStreamerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LivingStreamerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources(context);
    }

    private void initResources(Context context) {
        // Fixed padding in dp; measureWidth, measureHeight, layoutLines and onDraw all read it
        // back, so the content sits inside it.
        setPadding(Util.dipToPixel(context, 3), Util.dipToPixel2(context, 6), Util.dipToPixel(context, 3), Util.dipToPixel2(context, 2));
        lineColor = getContext().getResources().getColor(R.color.color_living_streamer_default_color);
        maxLineHeight = context.getResources().getDimensionPixelSize(R.dimen.living_streamer_max_line_height);
        lineWidth = context.getResources().getDimensionPixelSize(R.dimen.living_streamer_line_width);
        lineSpace = context.getResources().getDimensionPixelSize(R.dimen.living_streamer_line_space);
        livingStr = context.getResources().getString(R.string.living_streamer_str);

        // Loaded once here; onDraw stretches it over the whole view bounds.
        background = VolleyLoader.getInstance().get(context, R.drawable.living_streamer_background);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Round caps extend each bar by half the stroke width past both endpoints.
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(lineColor);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(lineColor);
        textPaint.setTextSize(Util.sp2px(context, 10.0F));
        bounds = new Rect();
    }

    /**
     * Returns the natural width and, as a side effect, refreshes textWidth; an empty livingStr
     * leaves textWidth at its previous value. Example with zero padding, lineWidth 2, lineSpace 2,
     * text width 20 and a gap of 1: 5*2 + 4*2 + 20 + 1 = 39.
     */
    private int measureWidth() {
        if (!StringUtil.isEmpty(livingStr)) {
            textWidth = (int) textPaint.measureText(livingStr);
        }
        return getPaddingLeft() + getPaddingRight() + lineWidth * LINE_COUNT + (LINE_COUNT - 1)
                * lineSpace + textWidth + TRAILING_GAP;
    }

    private int measureHeight() {
        // An empty label leaves rect empty, so only the bar height counts.
        Rect rect = new Rect();
        if (!StringUtil.isEmpty(livingStr)) {
            textPaint.getTextBounds(livingStr, 0, livingStr.length(), rect);
        }
        return getPaddingTop() + getPaddingBottom() + Math.max(maxLineHeight, rect.height());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = measureWidth();
        // Under AT_MOST the content size is used as is; otherwise the larger of the content size
        // and the spec size wins. Example: content 60 against EXACTLY 80 gives 80, and layoutLines
        // then centres the bars.
        w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? w : Math.max(w, MeasureSpec.getSize(widthMeasureSpec));
        int h = measureHeight();
        h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? h : Math.max(h, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(w, h);
        // Must run after setMeasuredDimension because layoutLines reads the measured size.
        layoutLines();
        // The background bitmap is stretched over this rectangle.
        bounds.set(0, 0, w, h);
    }

    /**
     * Fills linePoints with the resting bars. Each x is the bar's centre, shifted by half of any
     * extra measured width, and each y pair centres a bar of maxLineHeight times heightRatio(i).
     * Example: a measured width of 80 against a content width of 60 gives deltaWidth 10, so bar 2
     * sits at paddingLeft + 10 + 2*(lineWidth+lineSpace) + lineWidth/2.
     */
    private void layoutLines() {
        int w = measureWidth();
        int deltaWidth = 0;
        if (getMeasuredWidth() > w) {
            deltaWidth = (getMeasuredWidth() - w) / 2;
        }
        for (int i = 0; i < LINE_COUNT; i++) {
            linePoints[i * 4] = getPaddingLeft() + deltaWidth + i * lineWidth + i * lineSpace
                    + (lineWidth >> 1);
            linePoints[i * 4 + 1] = (this.getMeasuredHeight() - maxLineHeight * heightRatio(i)) / 2
                    + TOP_OFFSET;
            linePoints[i * 4 + 2] = linePoints[i * 4];
            linePoints[i * 4 + 3] = linePoints[i * 4 + 1] + maxLineHeight * heightRatio(i);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach during playback sets paused, so the next attach restarts the loop.
        if (paused) {
            startLoopAnimator();
            paused = false;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Captured before stopPlay, because cancelling clears animating.
        paused = animating;
        stopPlay();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null source rect draws the whole bitmap scaled into bounds.
        canvas.drawBitmap(background, null, bounds, bitmapPaint);
        canvas.drawLines(linePoints, linePaint);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Half the font box height minus its bottom is the offset from the centre line to the
        // baseline, so the text box is centred vertically and then shifted by TOP_OFFSET.
        float ascent = fontMetrics.bottom - fontMetrics.top;
        ascent /= 2.0f;
        ascent -= fontMetrics.bottom;
        float baseline = (getHeight() >> 1) + ascent + TOP_OFFSET;
        // Right-aligned against the right padding, using the textWidth from the last measure.
        canvas.drawText(livingStr, getWidth() - getPaddingRight() - textWidth, baseline, textPaint);
    }

    public void setLineColor(int lineColor) {
        // An unchanged colour returns early and skips the redraw.
        if (lineColor == this.lineColor) {
            return;
        }
        this.lineColor = lineColor;
        if (linePaint != null) {
            linePaint.setColor(lineColor);
        }
        invalidateSafely();
    }

    public void setLivingStr(String livingStr) {
        // Empty or equal strings are ignored; a new string triggers remeasurement, which
        // recomputes textWidth.
        if (StringUtil.isEmpty(livingStr)) {
            return;
        }
        if (livingStr.equals(this.livingStr)) {
            return;
        }
        this.livingStr = livingStr;
        requestLayout();
    }

    private void invalidateSafely() {
        // Calls invalidate directly on the main thread and posts the request with postInvalidate
        // from any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    public void startPlay() {
        startLoopAnimator();
    }

    public void stopPlay() {
        cancelAnimator();
        // Cancelling leaves the bars at their last animated heights, so they are reset to resting
        // heights before the redraw.
        layoutLines();
        invalidate();
    }

    private void startLoopAnimator() {
        // A running loop is left alone, so repeated startPlay calls do not restart the cycle.
        if (animating) {
            return;
        }
        if (animator == null) {
            animator = new ValueAnimator();
        } else {
            //移除旧的监听，避免重复添加
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.cancel();
        }
        // The animated values are not read; the update listener uses the 0..1 fraction instead.
        animator.setFloatValues(0, FULL_SCALE);
        animator.setDuration(ANIMATION_DURATION);
        // Repeats forever with a linear clock, so the fraction sweeps from 0 to 1 once per second.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                updateBars(fraction);
                invalidateSafely();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Splits each cycle into five 0.2 slices. From 0 to 0.2 and from 0.4 to 0.6 the bars move from
     * resting to alternate heights, and from 0.2 to 0.4 and from 0.6 to 0.8 they move back. From
     * 0.8 to 1.0 neither branch matches, so the bars hold the heights left by the previous slice.
     * Example: fraction 0.5 gives realFraction (0.5-0.4)/0.2 = 0.5, halfway.
     */
    private void updateBars(float fraction) {
        if (fraction < 0.2f || (fraction >= 0.4f && fraction < 0.6f)) {
            // resting heights -> alternate heights
            float realFraction = fraction < 0.2f ? fraction / 0.2f : ((fraction - 0.4f) / 0.2f);
            updateLine(0, HALF_SCALE_1, FULL_SCALE_1, realFraction);
            updateLine(1, FULL_SCALE_2, HALF_SCALE_2, realFraction);
            updateLine(2, POINT_SIX_SCALE, FULL_SCALE_3, realFraction);
            updateLine(3, FULL_SCALE_4, HALF_SCALE_3, realFraction);
            updateLine(4, HALF_SCALE_4, FULL_SCALE_4, realFraction);
        } else if (fraction < 0.4f || (fraction >= 0.6f && fraction < 0.8f)) {
            // alternate heights -> resting heights
            float realFraction = fraction < 0.4f ? (fraction - 0.2f) / 0.2f : (fraction - 0.6f) / 0.2f;
            updateLine(0, FULL_SCALE_1, HALF_SCALE_1, realFraction);
            updateLine(1, HALF_SCALE_2, FULL_SCALE_2, realFraction);
            updateLine(2, FULL_SCALE_3, POINT_SIX_SCALE, realFraction);
            updateLine(3, HALF_SCALE_3, FULL_SCALE_4, realFraction);
            updateLine(4, FULL_SCALE_4, HALF_SCALE_4, realFraction);
        }
    }

    /**
     * Resting height of bar i as a fraction of maxLineHeight: 0.5 for the outer bars, 1.0 for bars
     * 1 and 3 and 0.6 for the middle bar; any other index gets 1.0.
     */
    private float heightRatio(int i) {
        switch (i) {
            case 0:
            case 4:
                return HALF_SCALE_1;
            case 1:
            case 3:
                return FULL_SCALE_2;
            case 2:
                return POINT_SIX_SCALE;
        }
        return FULL_SCALE;
    }

    /**
     * Linearly interpolates bar i's height, truncates it to an int and re-centres it vertically;
     * only the y values change, and x stays as layoutLines set it. Example: start 0.5, end 1.0,
     * fraction 0.5 and maxLineHeight 20 give 15 pixels.
     */
    private void updateLine(int i, float start, float end, float fraction) {
        int finalHeight = (int) ((start + fraction * (end - start)) * maxLineHeight);
        linePoints[i * 4 + 1] = ((getHeight() - finalHeight) >> 1) + TOP_OFFSET;
        linePoints[i * 4 + 3] = linePoints[i * 4 + 1] + finalHeight;
    }


    private void cancelAnimator() {
        // Cancelling fires the cancel callback, which clears animating.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

}
