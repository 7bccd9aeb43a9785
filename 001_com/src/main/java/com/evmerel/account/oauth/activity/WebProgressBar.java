/*
 * Draws a self-animating load bar: callers report percentages through setProgress, and onDraw
 * moves a displayed fraction toward them on its own clock. Each frame it stretches a tail image to
 * the bar width, places a head image at the bar's end and slides a highlight. Every onDraw posts
 * the next redraw about 30 ms later, so the animation keeps running while the view is drawn. The
 * fraction creeps forward in slowing stages and stops at 0.99 until 100 is reported. The bar then
 * jumps to full, fades and widens its tail, and reset hides it.
 */
package com.evmerel.account.oauth.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import util.ResourceHelper;

/**
 * 进度条
 */
public class WebProgressBar extends View {

    /**
     * Only right and bottom are set, in onDraw; the width freezes once progress reaches 1, so the
     * fade-out starts from the last drawn width.
     */
    private Rect barRect = new Rect();
    /**
     * Left edge of the highlight in pixels; -10000 lies far left, so the next clamp moves it to
     * its start of minus its own width.
     */
    private int highlightX;
    /**
     * Cached so clampHighlightX calls setAlpha only when the value changes.
     */
    private int highlightAlpha = 255;
    /**
     * Displayed fraction 0 to 1, starting at 0.02 after reset; onDraw moves it gradually toward
     * the reported value.
     */
    private float progress;
    private long lastFrameTime;
    /**
     * Seconds between the last two frames; every speed in onDraw is multiplied by it.
     */
    private float frameDelta;
    /**
     * Grows by 4000 per second of frame time; in the finish phase it drives the tail fade and
     * widening, and passing the view width ends the animation.
     */
    private float offset;
    /**
     * Switches onDraw to the fade-out branch and makes non-forced resets do nothing.
     */
    private boolean finished;
    /**
     * Highest reported fraction still ahead of the displayed one; the bar chases it faster than it
     * coasts.
     */
    private float peakProgress;
    private Resources resources;
    private Drawable headDrawable;
    private Drawable tailDrawable;
    private Drawable highlightDrawable;
    private ResourceHelper resourceHelper;
    /**
     * When true, tail, head and highlight are anchored to the right edge and grow leftward.
     */
    private boolean mirrored = false;

    public WebProgressBar(Context context) {
        this(context, null);
    }

    public WebProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        resources = context.getResources();
        resourceHelper = new ResourceHelper(context);
        // A View without a background skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        setBackgroundDrawable(null);
        reset(true);
        headDrawable = resources.getDrawable(resourceHelper.getDrawableId("account_webprogress_head"));
        // A drawable with empty bounds draws nothing; onDraw later replaces the tail's width.
        headDrawable.setBounds(0, 0, headDrawable.getIntrinsicWidth(), headDrawable.getIntrinsicHeight());
        tailDrawable = resources.getDrawable(resourceHelper.getDrawableId("account_webprogress_tail"));
        tailDrawable.setBounds(0, 0, tailDrawable.getIntrinsicWidth(), tailDrawable.getIntrinsicHeight());
        highlightDrawable = resources.getDrawable(resourceHelper.getDrawableId("account_webprogress_highlight"));
        highlightDrawable.setBounds(0, 0, highlightDrawable.getIntrinsicWidth(), highlightDrawable.getIntrinsicHeight());
    }

    /**
     * Takes a 0-100 percentage: 0 restarts, 100 finishes, and anything between only raises the
     * target onDraw animates toward.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        float progressPercent = progress * 0.01f;
        // A new load reported during the fade-out drops the finished state first; a repeated 100
        // leaves the fade running.
        if (finished && progressPercent != 1f) {
            reset(true);
        }
        if (progressPercent == 0f) {
            this.progress = 0.02f;
            peakProgress = 0f;
            lastFrameTime = System.currentTimeMillis();
            frameDelta = 0f;
            if (getVisibility() != VISIBLE) {
                tailDrawable.setAlpha(255);
                setVisibility(VISIBLE);
            }
            // Ends in the reset state, which hides the view again until a value between 0 and 100
            // arrives.
            reset(true);
        } else if (progressPercent == 1f) {
            this.progress = 1f;
            peakProgress = 0f;
            // A zero time makes the next frame's delay negative, so it redraws at once; the large
            // offset that frame adds is zeroed when onDraw sets finished.
            lastFrameTime = 0;
            frameDelta = 0f;
            highlightX = -10000;
            if (getVisibility() != VISIBLE) {
                tailDrawable.setAlpha(255);
                setVisibility(VISIBLE);
            }
        } else {
            // Late reports are dropped: with 0.3 shown and a peak of 0.4, a report of 35 changes
            // nothing.
            if (progressPercent > this.progress && progressPercent > peakProgress) {
                // 传递进度
                peakProgress = progressPercent;
            }
           if (getVisibility() != View.VISIBLE) {
                // Restarting the clock keeps the first frame from adding all the hidden time to
                // the progress.
                lastFrameTime = System.currentTimeMillis();
                frameDelta = 0f;
                tailDrawable.setAlpha(255);
                setVisibility(View.VISIBLE);
            }
        }
    }

    // 初始化
    public void reset(boolean force) {
        if (!finished || force) {
            progress = 0.02f;
            peakProgress = 0f;
            finished = false;
            offset = 0f;
            highlightX = -10000;
            if (getVisibility() != View.GONE) {
                setVisibility(View.GONE);
            }
        }
    }

    public int getProgress() {
        // Truncates, so the initial 0.02 reads as 2.
        return (int) (progress * 100);
    }

    /**
     * Returns the highlight's left edge and sets its alpha: parked at -highlightWidth, 204 over
     * most of the bar, 255 in its last 20 percent, 0 past the bar's end, wrapping back once beyond
     * the view width.
     */
    private int clampHighlightX(int barWidth, int highlightWidth, int highlightX) {
        int left = -highlightWidth;
        int right = barWidth - highlightWidth;
        int cutoff = getMeasuredWidth() - highlightWidth;
        // This step is the highlight's only motion, so on bars 400 pixels wide or less it stays
        // put.
        if (barRect.width() > 400) {
            // 加快移动的速度
            highlightX += 10;
        }
        // Example, 500 pixel bar, 50 pixel highlight, 1000 pixel view: from -50 in 10 pixel steps,
        // full alpha from 350, hidden past 450, and after passing 950 it returns to -50.
        if (highlightX > right) {
            if (highlightX <= cutoff) {
                left = highlightX;
            }
            if (highlightAlpha != 0) {
                highlightAlpha = 0;
                // 默认255
                highlightDrawable.setAlpha(0);
            }
        } else if (highlightX < left) {
            if (highlightAlpha != 255 * 0.8f) {
                highlightAlpha = (int) (255 * 0.8);
                highlightDrawable.setAlpha((int) (255 * 0.8));
            }
        } else {
            left = highlightX;
            if (highlightX >= (barWidth * 0.8f) - highlightWidth) {
                if (highlightAlpha != 255f) {
                    highlightAlpha = 255;
                    highlightDrawable.setAlpha(255);
                }
            } else {
                if (highlightAlpha != 255 * 0.8f) {
                    highlightAlpha = (int) (255 * 0.8);
                    highlightDrawable.setAlpha((int) (255 * 0.8));
                }
            }
        }

        return left;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 当前
        long newTime = System.currentTimeMillis();
        // 走动时间
        long time = newTime - lastFrameTime;
        // abs keeps the delta non-negative if the clock steps backward.
        frameDelta = (float) Math.abs((float) time / 1000);
        offset += frameDelta * 4000;
        lastFrameTime = newTime;
        // Aims at about 30 ms per frame: a frame 16 ms after the last posts the next in 14 ms; a
        // late frame posts with no delay.
        long delay = 30 - time;
        postInvalidateDelayed(delay < 0 ? 0 : delay);
        int progressSize = getMeasuredWidth();
        if (finished) {
            // 最后消失阶段
            int alpha = (int) ((1.0 - offset / (progressSize * 2.0)) * 200.0);
            if (alpha < 0) {
                alpha = 0;
            }
            // Reset makes the view GONE, so it is no longer drawn and the redraw chain stops.
            if (offset > progressSize) {
                // 自动恢复消失
                reset(true);
            }
            tailDrawable.setAlpha(alpha);
            // Example: a 990 pixel bar in a 1000 pixel view is drawn 995 wide at offset 500.
            int offsetLength = (int) (barRect.width() + (progressSize - barRect.width()) * (offset / progressSize));
            // offset is still 0 only if no time passed since the finishing frame; the tail is then
            // drawn full width.
            if (offset == 0) {
                offsetLength = progressSize;
            }
            if (mirrored) {
                tailDrawable.setBounds(progressSize - offsetLength, 0, progressSize, tailDrawable.getIntrinsicHeight());
            } else {
                tailDrawable.setBounds(0, 0, offsetLength, tailDrawable.getIntrinsicHeight());
            }
            tailDrawable.draw(canvas);
        } else {
            // offset never goes negative, so this never exceeds 200 and the floor keeps the tail
            // at 200 while loading.
            int alpha = (int) ((1.0 - offset / (progressSize * 15.0)) * 200.0);
            if (alpha < 200) {
                alpha = 200;
            }
            tailDrawable.setAlpha(alpha);

            // Speeds are fractions per second and the branch order matters: 0.35 below 0.1, 0.3
            // while behind the peak, then 0.15 toward 0.5, 0.05 toward 0.958, 0.005 toward 0.99.
            // Example: at 0.2 with peak 0.6 and a 30 ms frame, the step is 0.03 * 0.3 = 0.009.
            if (progress < 0.1f) {
                progress += frameDelta * 0.35f;
                if (progress > 0.1f) {
                    progress = 0.1f;
                }
            } else if (progress < peakProgress) {
                progress += frameDelta * 0.3f;
                if (progress > peakProgress) {
                    progress = peakProgress;
                }
            } else if (progress < 0.5f) {
                progress += frameDelta * 0.15f;
                if (progress > 0.5f) {
                    progress = 0.5f;
                }
            } else if (progress < 0.958f) {
                progress += frameDelta * 0.05f;
                if (progress > 0.958f) {
                    progress = 0.958f;
                }
            } else if (progress < 0.99f) {
                progress += frameDelta * 0.005f;
                if (progress > 0.99f) {
                    progress = 0.99f;
                }
            } else if (Math.abs(progress - 1f) < 0.001f || progress > 1) {
                progress = 1f;
                finished = true;
                offset = 0;
            }

            if (progress < 1) {
                barRect.right = (int) (progress * progressSize);
                barRect.bottom = getMeasuredHeight();
            }

            int barRectWidth = barRect.width();

            if (mirrored) {
                tailDrawable.setBounds(progressSize - barRectWidth, 0, progressSize, tailDrawable.getIntrinsicHeight());
            } else {
                tailDrawable.setBounds(0, 0, barRectWidth, tailDrawable.getIntrinsicHeight());
            }
            tailDrawable.draw(canvas);
            canvas.save();
            int progressBarWidth = barRect.width();
            if (mirrored) {
                canvas.translate(progressSize - progressBarWidth, 0);
            } else {
                // Places the head's right edge at the bar's end.
                canvas.translate(progressBarWidth - headDrawable.getIntrinsicWidth(), 0);
            }
            headDrawable.draw(canvas);
            canvas.restore();

            // Stored back so the highlight keeps its position between frames.
            highlightX = clampHighlightX(progressBarWidth, highlightDrawable.getIntrinsicWidth(), highlightX);

            canvas.save();
            if (mirrored) {
                canvas.translate(progressSize - highlightX, 0);
            } else {
                canvas.translate(highlightX, 0);
            }
            highlightDrawable.draw(canvas);
            canvas.restore();
        }

        super.onDraw(canvas);
    }
}
