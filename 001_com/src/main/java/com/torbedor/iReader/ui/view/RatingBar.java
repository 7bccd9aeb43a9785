/*
 * Draws a row of starCount star bitmaps, where the first `rating` stars use the lit image and the
 * rest use the gray one. Each setter ignores out-of-range input, stores the value, and then either
 * calls requestLayout (count and spacing change the size) or invalidate (rating changes only the
 * drawing). onMeasure and drawStars read those same fields.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

/**
 * 阅读app自定义RatingBar
 */
public class RatingBar extends View {

    private Bitmap starOn;
    private Bitmap starOff;
    /**
     * Stored as a whole number, because setRating truncates; 3.7 becomes 3 lit stars, and
     * getRating returns 3.0.
     */
    private int rating;
    private int starCount = 5;
    private int starSize;
    private float starSpacing;
    private Rect starBounds;

    public RatingBar(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public RatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void init(Context context) {
        starOn = VolleyLoader.getInstance().get(context, R.drawable.rating_2);
        starOff = VolleyLoader.getInstance().get(context, R.drawable.rating_2_gray);
        starBounds = new Rect();
        starSize = Util.dipToPixel(context, 12);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is the lit bitmap's width times the star count, plus one spacing between each pair
        // of neighbours. A 30 px bitmap, 5 stars and spacing 4 give 150 + 16 = 166. Height is
        // fixed at Util.dipToPixel of 14, whatever the measure specs ask for.
        setMeasuredDimension(
                (int) (starOn.getWidth() * starCount + starSpacing * (starCount - 1)), Util.dipToPixel(getContext(), 14));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStars(canvas);
    }

    /**
     * 设置星星个数
     * @param starCount 星星个数
     */
    public void setNumStars(int starCount) {
        // Zero or negative counts are ignored, so starCount stays at least 1.
        if (starCount <= 0) {
            return;
        }
        this.starCount = starCount;
        requestLayout();
    }

    /**
     * 设置当前评分值
     */
    public void setRating(float rating) {
        // Negative ratings are ignored. A rating above starCount simply lights every star.
        if (rating < 0) {
            return;
        }
        this.rating = (int) rating;
        invalidate();
    }

    /**
     * 获取当前评分值
     */
    public float getRating() {
        return rating;
    }

    /**
     * 设置星星之间的间距
     */
    public void setStepSize(float stepSize) {
        if (stepSize <= 0) {
            return;
        }
        starSpacing = stepSize;
        requestLayout();
    }

    private void drawStars(Canvas canvas) {
        for (int i = 0; i < starCount; i++) {
            // Star i starts at paddingLeft + i * (starSize + starSpacing). With padding 0, size 36
            // and spacing 4, star 2 starts at x 80. Each star is stretched to the full height
            // inside the vertical padding.
            int left = (int) (getPaddingLeft() + (starSize + starSpacing) * i);
            int right = left + starSize;
            int top = getPaddingTop();
            int bottom = getHeight() - getPaddingBottom();
            starBounds.set(left, top, right, bottom);
            // A rating of 3 lights indices 0, 1 and 2.
            if (i < rating) {
                canvas.drawBitmap(starOn, null, starBounds, null);
            } else {
                canvas.drawBitmap(starOff, null, starBounds, null);
            }
        }
    }
}
