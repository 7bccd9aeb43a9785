/*
 * ImageView that draws a loading animation driven by a ratio from 0 to 1. A circle is swept around
 * in proportion to the ratio. From 0.5 onward, a figure of straight strokes and two rounded
 * corners appears piece by piece, and each stroke grows over its own narrow ratio window. Strokes
 * stay dimmed until the ratio is exactly 1. When complete is true, every stroke is drawn in full
 * instead. All geometry is fixed in the paint setup from a 5dp unit, and the view always measures
 * as a 12-unit square.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class RecommendLoadingView extends ImageView {

    /**
     * These are evaluated once when the class loads, from the application context, so APP must
     * already hold a context by then.
     */
    private static final float STROKE_WIDTH = Util.dipToPixel3(APP.getAppContext(), 1.0f);
    private static final float THIN_STROKE_WIDTH = Util.dipToPixel3(APP.getAppContext(), 0.5f);

    private static final int UNIT = Util.dipToPixel2(APP.getAppContext(), 5);

    private static final int ALPHA_FULL = 255;
    private static final int ALPHA_DIM = 160;

    private int width;
    private int height;

    private float ratio;

    private Paint circlePaint;
    private Paint bodyPaint;
    private Paint thinPaint;

    private RectF circleRect;
    private RectF arcRect;

    // 整板线
    private int rightX;
    private int bottomY;

    // 小板块
    private int leftX;
    private int topY;
    private int segmentWidth;
    private int segmentHeight;

    // 弧线
    private float arcWidth;
    private float arcHeight;

    private boolean complete;

    {
        // The instance initializer runs after the super constructor and before each constructor
        // body, so every constructor gets paints and geometry, and getContext() is already valid
        // here.
        initPaints(getContext());
    }

    public RecommendLoadingView(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public RecommendLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public RecommendLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initPaints(Context c) {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(STROKE_WIDTH);

        thinPaint = new Paint();
        thinPaint.setAntiAlias(true);
        thinPaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        thinPaint.setStyle(Paint.Style.STROKE);
        thinPaint.setStrokeWidth(THIN_STROKE_WIDTH);

        bodyPaint = new Paint();
        bodyPaint.setAntiAlias(true);
        bodyPaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        bodyPaint.setStyle(Paint.Style.STROKE);
        bodyPaint.setStrokeWidth(STROKE_WIDTH);

        // Integer arithmetic with UNIT = 10 px gives rightX 45, bottomY 55, leftX 45*2/5/2 = 9,
        // segmentWidth 27, segmentHeight 9 and topY 9.
        rightX = (int) (4.5 * UNIT);
        bottomY = (int) (5.5 * UNIT);

        leftX = 0 + rightX * 2 / 5 / 2;
        segmentWidth = rightX * 3 / 5;
        segmentHeight = segmentWidth / 3;
        topY = leftX;

        // With UNIT = 10 the view is 120 px square.
        width = height = UNIT * 12;

        // The circle is 9 units wide. After the (0.5U, 1U) translation in onDraw it spans 1.5U to
        // 10.5U across and 2U to 11U down, inside the 12-unit box.
        circleRect = new RectF(0 + UNIT, 0 + UNIT, 0 + UNIT * 10, 0 + UNIT * 10);

        arcRect = new RectF();
        // The corner arcs are sized directly in dips, independent of UNIT.
        arcWidth = Util.dipToPixel3(getContext(), 6.5f);
        arcHeight = arcWidth;

    }

    @Override
    protected void onDraw(Canvas cas) {
        // This branch draws every stroke of the progress path at full stroke alpha. The circle
        // keeps whatever alpha circlePaint last had.
        if (complete) {
            thinPaint.setAlpha(ALPHA_FULL);
            bodyPaint.setAlpha(ALPHA_FULL);

            cas.save();
            cas.translate((float) (0 + UNIT * 0.5), 0 + UNIT);
            cas.drawArc(circleRect, 90, -360, false, circlePaint);
            cas.restore();

            cas.save();
            cas.translate((float) (0 + UNIT * 3.7), (float) (0 + UNIT * 3.85));

            cas.drawLine(arcWidth / 2, 0, rightX, 0, bodyPaint);

            cas.drawLine(rightX, 0, rightX, bottomY, bodyPaint);

            cas.drawLine(leftX + segmentWidth, topY, leftX + segmentWidth, topY + segmentHeight, thinPaint);

            cas.drawLine(rightX, bottomY, arcWidth / 2, bottomY, bodyPaint);

            cas.drawLine(leftX, topY + segmentHeight, leftX, topY, thinPaint);

            cas.drawLine(leftX, topY, leftX + segmentWidth, topY, thinPaint);

            cas.drawLine(leftX + segmentWidth, topY + segmentHeight, leftX, topY + segmentHeight, thinPaint);

            arcRect.set(0, bottomY - arcHeight, arcWidth, bottomY);
            cas.drawArc(arcRect, 90, 90, false, bodyPaint);

            cas.drawLine(0, bottomY - arcHeight / 2, 0, arcHeight / 2, bodyPaint);

            arcRect.set(0, 0, arcWidth, arcHeight);
            cas.drawArc(arcRect, 180, 90, false, bodyPaint);

            cas.drawLine(arcWidth / 10, 0 + UNIT * 4.8f, rightX, 0 + UNIT * 4.8f, thinPaint);
            cas.drawLine(arcWidth / 9, 0 + UNIT * 5.1f, rightX, 0 + UNIT * 5.1f, thinPaint);

            cas.restore();
            return;
        }
        // The circle sweep is proportional to the ratio and starts at the bottom, turning
        // counterclockwise. For example, a ratio of 0.25 gives -90 degrees, a quarter arc.
        cas.save();
        cas.translate((float) (0 + UNIT * 0.5), 0 + UNIT);
        if (ratio == 1) {
            circlePaint.setAlpha(ALPHA_FULL);
        } else {
            circlePaint.setAlpha(ALPHA_DIM);
        }
        cas.drawArc(circleRect, 90, -360 * this.ratio, false, circlePaint);
        cas.restore();

        // Below 0.5 only the circle is drawn.
        if (ratio < 0.5f) {
            return;
        }

        cas.save();
        // The figure's origin is moved to (3.7U, 3.85U). All following coordinates are relative to
        // that point.
        cas.translate((float) (0 + UNIT * 3.7), (float) (0 + UNIT * 3.85));

        if (ratio == 1) {
            thinPaint.setAlpha(ALPHA_FULL);
            bodyPaint.setAlpha(ALPHA_FULL);
        } else {
            thinPaint.setAlpha(ALPHA_DIM);
            bodyPaint.setAlpha(ALPHA_DIM);
        }

        // 一号测线
        if (ratio > 0.5f) {
            if (ratio >= 0.55) {
                cas.drawLine(arcWidth / 2, 0, rightX, 0, bodyPaint);
            } else {
                // The top edge grows between ratios 0.5 and 0.55. At 0.525 its end is arcWidth/2 +
                // rightX*10*0.025, that is plus 0.25*rightX, truncated to an int.
                cas.drawLine(arcWidth / 2, 0, (int) ((arcWidth / 2 + rightX * 10 * (ratio - 0.5f))), 0, bodyPaint);
            }
        }

        if (ratio > 0.55f) {

            // 二号测线
            if (ratio >= 0.6) {
                cas.drawLine(rightX, 0, rightX, bottomY, bodyPaint);
            } else {
                // At a ratio of 0.575 the right edge reaches bottomY*10*0.025, a quarter of
                // bottomY, truncated to an int.
                cas.drawLine(rightX, 0, rightX, (int) (bottomY * 10 * (ratio - 0.55)), bodyPaint);
            }

            // 三号测线
            if (ratio >= 0.58) {
                cas.drawLine(leftX, topY, leftX + segmentWidth, topY, thinPaint);
            } else {
                cas.drawLine(leftX, topY, leftX + segmentWidth * 10 * (ratio - 0.55f), topY, thinPaint);
            }

            // 四号测线
            if (ratio >= 0.6) {
                cas.drawLine(leftX + segmentWidth, topY, leftX + segmentWidth, topY + segmentHeight, thinPaint);
            } else if (ratio >= 0.58) {
                cas.drawLine(leftX + segmentWidth, topY, leftX + segmentWidth, (float) (topY + segmentHeight * 10 * (ratio - 0.58)), thinPaint);
            }
        }

        // 五号测线
        if (ratio > 0.6f) {
            if (ratio >= 0.65) {
                cas.drawLine(rightX, bottomY, arcWidth / 2, bottomY, bodyPaint);
                arcRect.set(0, bottomY - arcHeight, arcWidth, bottomY);
                cas.drawArc(arcRect, 90, 90, false, bodyPaint);

            } else if (ratio < 0.64) {
                // The bottom edge grows leftward from rightX over ratios 0.6 to 0.64. At 0.62 it
                // covers half the distance to arcWidth/2.
                cas.drawLine(rightX, bottomY, (int) (rightX - (rightX - arcWidth / 2) * (ratio - 0.6) / 0.04), bottomY, bodyPaint);
            } else if (ratio >= 0.64f) {
                cas.drawLine(rightX, bottomY, arcWidth / 2, bottomY, bodyPaint);
                arcRect.set(0, bottomY - arcHeight, arcWidth, bottomY);
                // Between 0.64 and 0.65 the corner arc sweeps (ratio-0.64)*9000 degrees, for
                // example 45 degrees at 0.645. From 0.65 the full 90-degree corner is drawn.
                cas.drawArc(arcRect, 90, (float) ((ratio - 0.64) * 9000), false, bodyPaint);

            }

            // 六号测线
            if (ratio >= 0.63) {
                cas.drawLine(leftX + segmentWidth, topY + segmentHeight, leftX, topY + segmentHeight, thinPaint);
            } else {
                // The end of this stroke moves left by segmentWidth*10 per unit of ratio past 0.6.
                // At 0.62 it has moved 0.2*segmentWidth, and from 0.63 the whole stroke is drawn.
                cas.drawLine(leftX + segmentWidth, topY + segmentHeight, (float) (leftX + segmentWidth - segmentWidth * 10 * (ratio - 0.6)), topY + segmentHeight, thinPaint);
            }

            // 七号测线
            if (ratio >= 0.65f) {
                cas.drawLine(leftX, topY + segmentHeight, leftX, topY, thinPaint);
            } else if (ratio >= 0.63) {
                cas.drawLine(leftX, topY + segmentHeight, leftX, (float) (topY + segmentHeight - segmentHeight * 10 * (ratio - 0.63)), thinPaint);
            }
        }

        // 八号测线
        if (ratio > 0.65f) {

            if (ratio >= 0.7f) {
                cas.drawLine(0, bottomY - arcHeight / 2, 0, arcHeight / 2, bodyPaint);
                arcRect.set(0, 0, arcWidth, arcHeight);
                cas.drawArc(arcRect, 180, 90, false, bodyPaint);
            } else {
                if (ratio < 0.69f) {
                    // The left edge grows upward from bottomY - arcHeight/2 at a rate measured
                    // from 0.61. Above 0.69 the whole edge is drawn, and the top-left corner
                    // sweeps (ratio-0.69)*9000 degrees.
                    cas.drawLine(0, bottomY - arcHeight / 2, 0, (float) (bottomY - arcHeight / 2 - (bottomY - arcHeight / 2 - arcHeight / 2) * 10.0f * (ratio - 0.61)), bodyPaint);
                }

                if (ratio > 0.69f) {
                    cas.drawLine(0, bottomY - arcHeight / 2, 0, arcHeight / 2, bodyPaint);
                    arcRect.set(0, 0, arcWidth, arcHeight);
                    cas.drawArc(arcRect, 180, (float) ((ratio - 0.69) * 9000), false, bodyPaint);
                }
            }
        }

        // 九号测线
        if (ratio > 0.7f) {
            if (ratio >= 0.75) {
                cas.drawLine(arcWidth / 10, 0 + UNIT * 4.8f, rightX, 0 + UNIT * 4.8f, thinPaint);
            } else {
                // This stroke grows at rate 20 from 0.7, so at 0.75 its end is arcWidth/10 +
                // (rightX - arcWidth/10)*20*0.05 = rightX, matching the full stroke drawn from
                // then on.
                cas.drawLine(arcWidth / 10, 0 + UNIT * 4.8f, (int) (arcWidth / 10 + (rightX - arcWidth / 10) * 2 * 10 * (ratio - 0.7f)), 0 + UNIT * 4.8f, thinPaint);
            }
        }

        // 十号测线
        if (ratio > 0.79f) {
            if (ratio >= 0.84f) {
                cas.drawLine(arcWidth / 9, 0 + UNIT * 5.1f, rightX, 0 + UNIT * 5.1f, thinPaint);
            } else {
                // The last stroke uses the same rate of 20, starting at 0.79 and reaching its full
                // length from 0.84.
                cas.drawLine(arcWidth / 9, 0 + UNIT * 5.1f, (int) (arcWidth / 10 + (rightX - arcWidth / 10) * 2 * 10 * (ratio - 0.79f)), 0 + UNIT * 5.1f, thinPaint);
            }
        }

        cas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so parent constraints never change the 12-unit size.
        setMeasuredDimension(width, height);
    }

    /**
     * 设置加载进度
     *
     * @param percent 加载百分比0-1
     */
    public void setRatio(float percent) {
        // Only the value is stored. A redraw happens only when something else invalidates the
        // view.
        this.ratio = percent;
    }

}
