/*
 * A TextView that, once playAnimation is called, draws a red dot with expanding translucent rings
 * and, every third cycle, slides its text and dot in from one side. An inner Animation only
 * supplies a 0 to 1 progress value and triggers redraws. onDraw reads that value to count cycles,
 * decide whether this cycle slides, offset the canvas and size the rings. The dot sits at the left
 * end, or the right end when mirrored.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

public class GuiTextView extends TextView {
    private Context context;
    private Paint paint;
    private float animProgress = 0;
    private PulseAnimation animation = new PulseAnimation();
    /**
     * reverse means the current cycle slides the content in; mirrored moves the dot to the right
     * end and slides from the left instead of the right.
     */
    private boolean reverse = true, mirrored = false;
    /**
     * Completed cycles since playAnimation; counts divisible by 3 (0, 3, 6) are the sliding
     * cycles.
     */
    private int cycleCount = 0;

    public GuiTextView(Context context) {
        super(context);
        init(context);
    }

    public GuiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A draw that sees progress exactly 1 counts as the end of a cycle, and reverse is
        // recomputed here, so after the first sliding cycle, cycles 1 and 2 keep the text still
        // and cycle 3 slides again.
        if (animProgress == 1) {
            cycleCount++;
            reverse = (cycleCount % 3 == 0);
        }
        // The offset falls from the full width at progress 0 to 0 at progress 1; for example,
        // width 300 at progress 0.5 shifts the content 150 px right.
        float p = reverse ? (getWidth() - animProgress * getWidth()) : 0;

        // The dot is centred half the view height in from the left edge, or from the right edge
        // when mirrored.
        int xPos = getHeight() / 2;
        if (mirrored) {
            xPos = getWidth() - getHeight() / 2;
            if (reverse) {
                // The mirrored slide comes from the left, going from minus the width at the start
                // to 0 at the end.
                p = animProgress * getWidth() - getWidth();
            }
        }
        // The translation also applies to the circles drawn below, so the dot travels with the
        // text.
        canvas.translate(p, 0);

        super.onDraw(canvas);

        paint.setAntiAlias(true);

        // On the cycle counted as 2, the rings are drawn at full size instead of pulsing.
        if (cycleCount % 3 == 2) {
            animProgress = 1;
        }

        // The shared value is clamped in turn to 75, 50 and 25, so the first ring is largest;
        // radius is 12 + (int)progress/5 dp with integer division. For example, progress 0.8 gives
        // 80, clamped to 75 for a 27 dp ring, then 50 for 22 dp, then 25 for 17 dp, over a solid
        // 12 dp dot.
        float progress = animProgress * 100;
        if (animProgress > 0.5f) {
            progress = progress > 75 ? 75 : progress;
            paint.setARGB(0x4c, 0xe8, 0x55, 0x4d);
            canvas.drawCircle(xPos, getHeight() / 2, Util.dipToPixel(context, 12
                    + (int) progress / 5), paint);
        }

        if (animProgress > 0.25f) {
            progress = progress > 50 ? 50 : progress;
            paint.setARGB(0x4c, 0xe8, 0x55, 0x4d);
            canvas.drawCircle(xPos, getHeight() / 2, Util.dipToPixel(context, 12
                    + (int) progress / 5), paint);
        }

        if (animProgress > 0) {
            progress = progress > 25 ? 25 : progress;
            paint.setARGB(0x7f, 0xe8, 0x55, 0x4d);
            canvas.drawCircle(xPos, getHeight() / 2, Util.dipToPixel(context, 12
                    + (int) progress / 5), paint);
        }

        paint.setARGB(0xff, 0xe8, 0x55, 0x4d);
        canvas.drawCircle(xPos, getHeight() / 2, Util.dipToPixel(context, 12), paint);

        paint.setTextSize(Util.dipToPixel(context, 18));

    }

    /**
     * Resets the cycle state so the first run slides in; each run lasts 1000 ms.
     */
    public void playAnimation(boolean b) {
        mirrored = b;
        cycleCount = 0;
        reverse = true;
        animation.setDuration(1000);
        startAnimation(animation);
    }

    /**
     * Transforms nothing itself, only stores interpolated time and redraws; a repeat count of 8
     * gives nine runs, after which the animation is cleared from the view.
     */
    private class PulseAnimation extends Animation {

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setRepeatMode(RESTART);
            setRepeatCount(8);
            setInterpolator(new DecelerateInterpolator());
            setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            animProgress = interpolatedTime;
            invalidate();
        }
    }
}
