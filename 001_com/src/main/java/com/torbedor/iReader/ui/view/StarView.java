/*
 * Draws maxStar star slots that show a score as full, half and empty stars. setScore turns the
 * score into fullStars and halfStar, onDraw picks a bitmap for each slot from those two fields,
 * and onMeasure sizes the view to the row. All three bitmaps are drawn through one source rect.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

/**
 * 自定义星星显示
 */
public class StarView extends View {
    private Bitmap unpressedBitmap; // 空星位图
    private Bitmap halfBitmap;      // 半星位图
    private Bitmap pressedBitmap;   // 实星位图
    private Rect starSrcRect;       // 星星源矩形
    private int maxStar;            // 星星的总数量
    private int starWidth;          // 星星宽度
    private int starSpacing;        // 星星间距
    private float maxScore = 10;    // 满分的分数（默认为10分）
    private float score;            // 自定义分数
    private int fullStars;          // 实星个数
    private boolean halfStar;       // 是否有半星
    private Paint paint;            // 画笔

    public StarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public StarView(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public StarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 初始化
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        starSpacing = Util.dipToPixel(getContext(), 1);
        starWidth = Util.dipToPixel(getContext(), 20);
        unpressedBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.book_detail_rating_unpress);
        halfBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.book_detail_rating_half);
        pressedBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.book_detail_rating_press);
        // The source rect comes from the empty-star bitmap, and the half and full bitmaps are
        // sampled through it too, so they need the same size.
        starSrcRect = new Rect(0, 0, unpressedBitmap.getWidth(), unpressedBitmap.getHeight());
        maxStar = 5;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero stars measure to an empty view.
        if (maxStar == 0) {
            setMeasuredDimension(0, 0);
            return;
        }
        // Width is the stars plus the gaps between them, without horizontal padding; height adds
        // the vertical padding. Five 60 px stars with spacing 3 give 300 + 12 = 312.
        setMeasuredDimension(maxStar * starWidth + (maxStar - 1) * starSpacing, starWidth + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < maxStar; i++) {
            // Slots start at x 0, since left padding is not added.
            int left = i * (starWidth + starSpacing);
            RectF rectF = new RectF(
                    left,
                    getPaddingTop(),
                    left + starWidth,
                    getPaddingTop() + starWidth
            );
            // With fullStars 3 and halfStar true, slots 0-2 are full, slot 3 is half and slot 4 is
            // empty.
            if (fullStars > i) {
                canvas.drawBitmap(pressedBitmap, starSrcRect, rectF, paint);
            } else {
                Bitmap starBitmap = halfStar && fullStars == i ? halfBitmap : unpressedBitmap;
                canvas.drawBitmap(starBitmap, starSrcRect, rectF, paint);
            }
        }
    }

    /**
     * 设置星星宽度
     *
     * @param starWidth 星星宽度px
     */
    public void setStarWidth(int starWidth) {
        // Width and height both depend on starWidth, so a new layout is requested.
        this.starWidth = starWidth;
        requestLayout();
    }

    /**
     * 设置当前积分
     *
     * @param maxScore 满分的积分
     * @param score    当前积分
     */
    public void setScore(float maxScore, float score) {
        // divide is the points per star. With maxScore 10 and 5 stars it is 2. A score of 7.4
        // gives fullStars 3; the remainder 1.4 rounds to 1, and 1 >= 1 shows a half star. A score
        // of 6.4 leaves 0.4, which rounds to 0, so there is no half star. Scores above maxScore
        // fill every slot. maxStar must be set before this call, because it is read here.
        float divide = maxScore / maxStar;
        this.maxScore = maxScore;
        this.score = score;
        fullStars = (int) (this.score / divide);
        halfStar = Math.round(this.score - fullStars * divide) >= (divide / 2f);
        invalidate();
    }


    /**
     * 设置星星的总数量
     *
     * @param maxStar 星星总数量
     */
    public void setMaxStar(int maxStar) {
        // Only stores the count; it is used by the next setScore, measure and draw.
        this.maxStar = maxStar;
    }
}
