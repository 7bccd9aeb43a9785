/*
 * A TextView hint that, after playAt, draws an optional dark tooltip box with an upward pointer,
 * then the text, then a pulsing red touch marker 27 dp below the top. playAt picks left, centre or
 * right placement plus an offset and starts an endlessly repeating Animation whose only job is to
 * store progress and redraw. onDraw uses that progress to grow three translucent rings around a
 * solid dot. All sizes go through dpToPx.
 */
package com.torbedor.iReader.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

public class GuiTouchView extends TextView {
    private Context context;
    /**
     * Horizontal shift applied only for left and right alignment; centre alignment ignores it.
     */
    private int offsetX;
    private boolean showRect = true;

    private Paint paint;
    private Path path;

    public static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;
    private float progress = 0;
    private TouchRectAnimation animation = new TouchRectAnimation();
    /**
     * Stays -1 until playAt is called, and while it is -1 onDraw returns before drawing anything,
     * not even the text.
     */
    private int align = -1;

    public GuiTouchView(Context context) {
        super(context);
        init(context);
    }

    public GuiTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // This is the TextView's own paint, so the colours and font metrics used below belong to
        // the same object that draws the text.
        paint = getPaint();
        path = new Path();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (align == -1) {
            return;
        }

        path.reset();
        paint.setAntiAlias(true);
        paint.setARGB(0xc8, 0x00, 0x00, 0x00);

        // halfWidth ends up as the x of the arrow tip and circle centre, not always half the
        // width; for example, ALIGN_RIGHT with width 400 px, density 2 and offsetX 0 gives 400 -
        // 55 = 345.
        int halfWidth = getWidth() / 2;
        switch (align) {
            case ALIGN_LEFT:
                halfWidth = dpToPx(context, 27) + offsetX;
                break;

            case ALIGN_CENTER:
                halfWidth = getWidth() / 2;
                break;

            case ALIGN_RIGHT:
                halfWidth = getWidth() - dpToPx(context, 27) + offsetX;
                break;

            default:
                break;
        }

        if (showRect) {
            // The tip is at paddingTop - 20 dp and the 20 dp wide base at paddingTop - 10 dp, so
            // top padding below 20 dp puts the tip above the view's top edge.
            path.moveTo(halfWidth, getPaddingTop() - dpToPx(context, 20));
            path.lineTo(halfWidth - dpToPx(context, 10), getPaddingTop() - dpToPx(context, 10));
            path.lineTo(halfWidth + dpToPx(context, 10), getPaddingTop() - dpToPx(context, 10));
            path.close();

            canvas.drawPath(path, paint);

            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            // The box runs from the arrow's base to 13 dp plus one text line height below the top
            // padding; its corner radius of 20 is in raw pixels, not dp.
            canvas.drawRoundRect(
                    new RectF(0, getPaddingTop() - dpToPx(context, 10), getWidth(), getPaddingTop()
                            + dpToPx(context, 13) + fontMetricsInt.bottom - fontMetricsInt.top), 20,
                            20, paint);
        }

        // The text is drawn over the tooltip but under the circles.
        super.onDraw(canvas);

        // This local value shadows the field; with progress 0.6 it is 60, so the rings are 12 +
        // 60/5 = 24 dp, then 22 dp after clamping to 50, then 17 dp after clamping to 25.
        float progress = this.progress * 100;
        if (this.progress > 0.5f) {
            progress = progress > 75 ? 75 : progress;
            paint.setARGB(0x4c, 0xe8, 0x55, 0x4d);
            canvas.drawCircle(halfWidth, dpToPx(context, 27),
                    dpToPx(context, 12 + (int) progress / 5), paint);
        }

        if (this.progress > 0.25f) {
            progress = progress > 50 ? 50 : progress;
            paint.setARGB(0x4c, 0xe8, 0x55, 0x4d);
            canvas.drawCircle(halfWidth, dpToPx(context, 27),
                    dpToPx(context, 12 + (int) progress / 5), paint);
        }

        if (this.progress > 0) {
            progress = progress > 25 ? 25 : progress;
            paint.setARGB(0x7f, 0xe8, 0x55, 0x4d);
            canvas.drawCircle(halfWidth, dpToPx(context, 27),
                    dpToPx(context, 12 + (int) progress / 5), paint);
        }

        paint.setARGB(0xff, 0xe8, 0x55, 0x4d);
        canvas.drawCircle(halfWidth, dpToPx(context, 27), dpToPx(context, 12), paint);
    }

    /**
     * align takes one of the ALIGN_ constants; each run lasts 1000 ms and repeats without end, and
     * nothing in this class stops it.
     */
    public void playAt(int align, int offsetX) {
        this.offsetX = offsetX;
        this.align = align;
        animation.setDuration(1000);
        startAnimation(animation);
    }

    private class TouchRectAnimation extends Animation {

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setRepeatMode(RESTART);
            setRepeatCount(INFINITE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            progress = interpolatedTime;
            invalidate();
        }
    }

    public final int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        // Adds 1 before truncating, so 27 dp at density 1.5 gives 40.5 + 1 = 41 px and at density
        // 2 gives 55 px.
        int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics) + 1);
        return px;
    }

    /**
     * When false, only the text and the touch marker are drawn.
     */
    public void setIsShowRect(boolean isShowRect) {
        showRect = isShowRect;
    }
}
