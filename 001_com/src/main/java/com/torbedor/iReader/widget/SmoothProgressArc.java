/*
 * A circular progress ring that animates from the value it last drew toward a newly set target and
 * prints the whole-number percentage in its center. setProgress stores the target, takes the
 * currently drawn value as the animation start, picks a duration with computeDuration and asks for
 * a redraw. Each drawProgress pass then starts the clock on its first frame, interpolates between
 * start and target, draws the faint full ring, the progress arc and the text, and reports the
 * value to the listener. It keeps invalidating until the interpolation reaches 1. displayProgress
 * is shared state: it is both the last drawn value and the starting point for the next setProgress
 * call.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import app.reader.helper.ThemeColorHelper;

public class SmoothProgressArc extends View {
    /**
     * Canvas.drawArc measures degrees clockwise from the 3 o'clock position, so -90 places the
     * arc's start at 12 o'clock.
     */
    private static final int START_ANGLE = -90;// 整个圆的起点为中间度，使进度起点从顶部开始
    private static final float FULL_ANGLE = 360f;

    /**
     * Sentinel for animStartTime meaning the animation clock has not started yet; drawProgress
     * replaces it with the time of its first frame.
     */
    public static final int NONE = -1;

    private int strokeWidth;

    private RectF arcRect;

    private boolean useCenter;

    private float startAngle, sweepAngle;

    private Paint backgroundPaint, progressPaint, textPaint;
    /**
     * Reused on every frame instead of building a new string; a capacity of 4 fits the longest
     * expected text, "100%".
     */
    private StringBuilder percentText = new StringBuilder(4);

    /**
     * Progress values are fractions: 1 draws a full 360-degree circle and prints 100%.
     */
    private float startProgress, displayProgress, targetProgress;

    private long animStartTime, animDuration;

    private ProgressListener progressListener;

    private int progressColor;


    public void setProgressChangeListener(ProgressListener l) {
        progressListener = l;
    }

    private void init(Context context) {
        // Records the constructing thread's id; invalidateSafely compares the calling thread
        // against it to choose between invalidate and postInvalidate.
        ownerThreadId = android.os.Process.myTid();
        strokeWidth = Util.dipToPixel2(context, 3);

        backgroundPaint = new Paint();
        // The background ring is the primary text color passed through withAlpha with 0.1f, so it
        // shows much fainter than the progress arc drawn over it.
        backgroundPaint.setColor(ThemeColorHelper.withAlpha(context.getResources().getColor(R.color.color_common_text_primary), 0.1f));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        textPaint.setTextSize(Util.dipToPixel2(APP.getAppContext(), 13));
        textPaint.setTextAlign(Paint.Align.CENTER);

        useCenter = false;
        startAngle = START_ANGLE;
        arcRect = new RectF();

        // Default easing; at input 1 DecelerateInterpolator returns exactly 1, which is what stops
        // the redraw loop in drawProgress.
        interpolator = new DecelerateInterpolator(2f);
    }

    public SmoothProgressArc(Context context) {
        super(context);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SmoothProgressArc(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SmoothProgressArc(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Public interface
    // ///////////////////////////////////////////////////////////////////////

    private Interpolator interpolator;

    /**
     * Must not be null, because drawProgress calls getInterpolation on it every frame.
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setProgressColor(int color) {
        progressColor = color;
        progressPaint.setColor(progressColor);
    }

    /***
     * 可能在子线程中进行动画更新
     */
    public void setProgress(float progress) {
        setProgress(progress, true);
    }

    /**
     * A target of 0 clears displayProgress at once, so the ring jumps to empty instead of
     * animating backward. Calling again mid-animation continues from the value last drawn, because
     * startProgress is taken from displayProgress and the clock is reset to NONE.
     */
    public void setProgress(float progress, boolean anim) {
        targetProgress = progress;
        if (targetProgress == 0f) {
            displayProgress = 0f;
        }
        startProgress = displayProgress;
        animStartTime = NONE;
        if (anim) {
            // computeDuration reads displayProgress, so it has to run after the zero reset above.
            animDuration = computeDuration();
        } else {
            animDuration = 0;
        }

        invalidateSafely();
    }

    /***
     * 计算动画执行时间
     */
    private int computeDuration() {
        // Example: the first call with a target of 0.3 while nothing is drawn takes 12000 ms. A
        // target of 1.0 from zero takes 50 ms. From 0.9 a call takes 80 ms, and from 0.96 it takes
        // 20 ms.
        if (displayProgress == 0f) {
            return targetProgress < 1.0f ? 12000 : 50;
        } else if (displayProgress >= 0.95) {
            return 20;
        } else if (displayProgress >= 0.8) {
            return 80;
        } else {
            return 100;
        }
    }

    public float getTargetProgress() {
        return targetProgress;
    }

    // ///////////////////////////////////////////////////////////////////////
    // View
    // ///////////////////////////////////////////////////////////////////////

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Insetting by half the stroke keeps the stroke inside the view. For example, a 100x100
        // view with a 6px stroke gets the oval 3..97.
        arcRect.set(0, 0, getWidth(), getHeight());
        arcRect.inset(strokeWidth / 2f, strokeWidth / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawProgress(canvas);
    }

    protected void drawProgress(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        float animProgress = 1f;
        // With a duration of 0, animProgress stays 1 and the arc jumps straight to the target.
        if (animDuration != 0) { // 0，不使用动画
            if (animStartTime == NONE) {
                animStartTime = now;
            }
            // On the frame that starts the clock, elapsed time is 0, so the arc is still drawn at
            // startProgress.
            if (now - animStartTime <= 0) {
                animProgress = 0f;
            } else if (now - animStartTime < animDuration) {
                // Example: with a duration of 100 ms and 40 ms elapsed, animProgress is 0.4. Once
                // elapsed reaches the duration it stays at 1.
                animProgress = (now - animStartTime) * 1.0f / animDuration;
            }
        }
        float interpolation = interpolator.getInterpolation(animProgress);

        canvas.drawArc(arcRect, startAngle, FULL_ANGLE, useCenter, backgroundPaint);

        // Example: with start 0.2, target 0.6 and interpolation 0.5, displayProgress is 0.4 and
        // the sweep is 144 degrees.
        displayProgress = startProgress + (targetProgress - startProgress) * interpolation;
        sweepAngle = displayProgress * FULL_ANGLE;
        canvas.drawArc(arcRect, startAngle, sweepAngle, useCenter, progressPaint);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float fontHeight = fm.bottom - fm.top;
        // Works out to (height + fontHeight) / 2 - fm.bottom, which puts the baseline so that the
        // text's top-to-bottom box is centered vertically.
        float yCoord = getHeight() - (getHeight() - fontHeight) / 2 - fm.bottom;
        percentText.delete(0, percentText.length());
        // The cast truncates, so 0.999 shows as 99%.
        int progress = (int) (displayProgress * 100);
        percentText.append(progress).append("%");
        canvas.drawText(percentText.toString(), getWidth() / 2, yCoord, textPaint);

        // Called on every drawn frame, so the listener can receive the same value more than once.
        notifyProgressChanged(displayProgress);

        // Redraws continue until the interpolator returns exactly 1. An interpolator that never
        // returns exactly 1 at the end would keep the view redrawing.
        if (interpolation != 1f) {
            invalidate();
        }
    }

    private void notifyProgressChanged(float progress) {
        if (progressListener != null) {
            progressListener.onProgressChanged(progress);
        }
    }

    private int ownerThreadId;

    private void invalidateSafely() {
        // invalidate has to run on the view's thread; calls from any other thread go through
        // postInvalidate instead.
        if (ownerThreadId != android.os.Process.myTid()) {
            postInvalidate();
        } else {
            invalidate();
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Inner
    // ///////////////////////////////////////////////////////////////////////

    public interface ProgressListener {
        void onProgressChanged(float progress);
    }
}
