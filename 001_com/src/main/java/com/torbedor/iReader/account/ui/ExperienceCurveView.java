/*
 * Draws one day of reading activity as a filled shape over a small chart: an x axis split into
 * four six-hour spans with time labels, dashed horizontal grid lines, and a closed path through
 * one point per hour. The geometry-taking constructor does all the setup. It stores the layout
 * values, converts fixed dp sizes to pixels, turns each hour's share of the total read count into
 * a screen y, and creates the paints. Those steps must run in that order. onDraw only reads the
 * precomputed fields, and onMeasure reports the fixed size given to the constructor.
 */
package com.torbedor.iReader.account.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.ExperienceRespTimeLine;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class ExperienceCurveView extends View {

    /**
     * Sum of mReadCount over all entries, used as the denominator for each hour's share; it starts
     * at 0 and is only added to in computePoints.
     */
    private float totalReadCount;

    private ArrayList<ExperienceRespTimeLine> experienceList;

    private int viewWidth;

    private int viewHeight;

    private Paint fillPaint;

    private Paint gridPaint;

    private Paint textPaint;

    private Paint axisPaint;

    private Path curvePath;

    private int curveLeft;

    private int curveRight;

    private int curveTop;

    private int baseY;

    /**
     * Horizontal distance covered by six hours; dividers, labels and hourly points are all placed
     * at multiples of it from curveLeft.
     */
    private float xStep;

    /**
     * Vertical spacing between the dashed grid lines, measured upward from baseY.
     */
    private float yStep;

    private int pointOriginX;

    /**
     * Largest y any hourly point may take; set to baseY so no point falls below the axis.
     */
    private int pointMaxY;

    private DashPathEffect dashEffect;

    private int plotHeight;

    private int curveTopPadding;

    /**
     * Screen y of each hour's point, indexes 0 to 23, filled by computePoints.
     */
    private float[] pointYs = new float[24];

    private String[] timeLabels = new String[]{"0:00", "6:00", "12:00", "18:00", "24:00"};

    private int labelOffsetX;

    private int labelOffsetY;

    private int labelOffsetLastX;

    private int labelOffsetFirstX;

    private int labelOffsetMidX;

    public ExperienceCurveView(Context context, int view_w, int view_h, float x_step, float y_step, int curve_l, int base_y, int curve_r, int curve_top, ArrayList<ExperienceRespTimeLine> experienceList) {
        super(context);

        setGeometry(view_w, view_h, x_step, y_step, curve_l, base_y, curve_r, curve_top, experienceList);
        // Order matters: initDimensions needs viewHeight from setGeometry to get plotHeight, and
        // computePoints needs plotHeight and curveTopPadding from initDimensions.
        initDimensions(context);
        computePoints(experienceList);
        initPaints(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ExperienceCurveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ExperienceCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void setGeometry(int view_w, int view_h, float x_step, float y_step, int curve_l, int base_y, int curve_r, int curve_top, ArrayList<ExperienceRespTimeLine> experienceList) {
        viewWidth = view_w;
        viewHeight = view_h;
        xStep = x_step;
        yStep = y_step;
        curveLeft = curve_l;
        baseY = base_y;
        curveRight = curve_r;
        curveTop = curve_top;

        pointOriginX = curveLeft;
        pointMaxY = baseY;

        this.experienceList = experienceList;
    }

    // Maps each hour's share of the total read count to a y coordinate, clamped to the base line.
    private void computePoints(ArrayList<ExperienceRespTimeLine> experienceList) {
        // With a null list, pointYs keeps its zero values and totalReadCount stays 0.
        if (experienceList == null) {
            return;
        }
        for (int i = 0; i < experienceList.size(); i++) {
            totalReadCount += ExperienceMath.parseFloatSafe(this.experienceList.get(i).mReadCount);
        }
        // Reads entries 0 to 23 by index, so the list must hold at least 24 entries, one per hour;
        // entries past 23 count toward the total but get no point.
        for (int i = 0; i < 24; ++i) {
            // Example: plotHeight 300 and an hour with 30 of a total 120 gives a share of 0.25 and
            // y = 300 - 75 = 225; an hour with no reads gets y = 300, the bottom of the band.
            pointYs[i] = plotHeight - plotHeight * ExperienceMath.divide(ExperienceMath.parseFloatSafe(this.experienceList.get(i).mReadCount), totalReadCount);
            // The band is shifted down by curveTopPadding, e.g. with padding 80 the 225 becomes
            // 305, and any result past pointMaxY is clamped to it.
            pointYs[i] = pointYs[i] + curveTopPadding > pointMaxY ? pointMaxY : pointYs[i] + curveTopPadding;
        }
    }

    private void initDimensions(Context context) {
        // Each time label gets its own leftward shift so its text sits over its tick; the
        // five-character labels get the larger shifts.
        labelOffsetMidX = Util.dipToPixel(context, 20);
        labelOffsetX = Util.dipToPixel(context, 8);
        labelOffsetLastX = Util.dipToPixel(context, 29);
        labelOffsetFirstX = Util.dipToPixel(context, 12);
        labelOffsetY = Util.dipToPixel(context, 20);
        curveTopPadding = Util.dipToPixel(context, 40);
        // Height of the band the hourly points span, the view height minus 120dp; e.g. a 600px
        // view at density 2 leaves 600 - 240 = 360px.
        plotHeight = viewHeight - Util.dipToPixel(context, 120);
    }

    private void initPaints(Context context) {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(10);
        fillPaint.setColor(Color.parseColor("#f6debc"));
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1f);
        // Dashes of 3px drawn and 3px skipped, starting 3px into the pattern, used for the
        // horizontal grid lines.
        dashEffect = new DashPathEffect(
                new float[]{3, 3, 3, 3}, 3);
        gridPaint.setColor(Color.parseColor("#f6bb6d"));
        gridPaint.setPathEffect(dashEffect);
        axisPaint = new Paint();
        axisPaint.setColor(Color.parseColor("#f6bb6d"));
        axisPaint.setStrokeWidth(1f);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(Util.sp2px(context, 14));
        curvePath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Three dividers plus the two ends split the x axis into four six-hour spans, matching the
        // five labels from 0:00 to 24:00.
        int mCurveDividerCount = 3;
        int mGridLineCount = 5;
        canvas.drawLine(curveLeft, baseY, curveRight, baseY, axisPaint);
        for (int i = 1; i <= mCurveDividerCount; ++i) {
            canvas.drawLine(curveLeft + i * xStep, baseY, curveLeft
                    + i * xStep, curveTop, axisPaint);
        }
        // Labels sit labelOffsetY below the axis at x = curveLeft + i * xStep, each moved left by
        // its own offset.
        canvas.drawText(timeLabels[0], curveLeft - labelOffsetX, baseY + labelOffsetY, textPaint);
        canvas.drawText(timeLabels[1], curveLeft - labelOffsetFirstX + 1 * xStep, baseY + labelOffsetY,
                textPaint);
        for (int i = 2; i < 4; ++i) {
            canvas.drawText(timeLabels[i], curveLeft - labelOffsetMidX + i * xStep, baseY + labelOffsetY,
                    textPaint);
        }
        canvas.drawText(timeLabels[4], curveLeft - labelOffsetLastX + 4 * xStep, baseY + labelOffsetY,
                textPaint);
        // Five dashed lines from baseY - yStep up to baseY - 5 * yStep; e.g. baseY 400 and yStep
        // 50 give lines at 350, 300, 250, 200 and 150.
        for (int i = 1; i <= mGridLineCount; ++i) {
            canvas.drawLine(curveLeft, baseY - i * yStep, curveRight, baseY - i
                    * yStep, gridPaint);
        }
        // The fill shape starts on the axis at the left edge and rises straight to hour 0's
        // height.
        curvePath.moveTo(curveLeft, baseY);
        curvePath.lineTo(curveLeft, pointYs[0]);
        // One point per hour; each x step spans six hours.
        for (int i = 1; i < 24; ++i) {
            // Example: with xStep 120, hour 13 lands at curveLeft + 13 * 120 / 6 = curveLeft +
            // 260.
            curvePath.lineTo(pointOriginX + i * xStep / 6.0F,
                    pointYs[i]);
        }
        // The 24:00 end reuses hour 0's value, so the curve ends at the height it starts; the
        // shape then drops to the axis and closes back to its start.
        curvePath.lineTo(curveRight, pointYs[0]);
        curvePath.lineTo(curveRight, baseY);
        curvePath.close();
        canvas.drawPath(curvePath, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the size given to the constructor and ignores the parent's measure specs.
        setMeasuredDimension(viewWidth, viewHeight);
    }
}
