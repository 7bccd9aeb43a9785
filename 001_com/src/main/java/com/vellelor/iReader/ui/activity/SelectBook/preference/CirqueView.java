/*
 * Draws two dashed circle outlines for one preference type, taking the stroke color and both
 * circle centers from PrefResources by that type and the radii from PrefConfig; its size stays
 * fixed whatever the parent offers.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

// 选项层的小圆环

public class CirqueView extends View {
    private Paint paint;
    private int type;
    private float firstRadius = PrefConfig.firstCirqueRadius, secondRadius = PrefConfig.secondCirqueRadius;
    private int[] centers;// 左右圆心的坐标

    /**
     * type is assigned before initView runs because initView looks up the color and centers by it;
     * the AttributeSet constructors leave it at 0.
     */
    public CirqueView(Context context, int type) {
        super(context);
        this.type = type;
        initView();
    }

    public CirqueView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CirqueView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    // 初始化view
    private void initView() {
        paint = new Paint();
        int dip = Util.dipToPixel2(5);
        // Dashes and gaps are each 5 dp long, and the pattern starts 1 pixel in.
        PathEffect mEffects = new DashPathEffect(new float[] { dip, dip, dip, dip }, 1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.dipToPixel2(1));
        paint.setColor(APP.getResources().getColor(PrefResources.getCirqueColor(type)));
        paint.setPathEffect(mEffects);
        centers = PrefResources.getCirqueCenters(type);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // centers holds the second circle's x and y in slots 0 and 1 and the first circle's in
        // slots 2 and 3.
        canvas.drawCircle(centers[2], centers[3], firstRadius, paint);
        canvas.drawCircle(centers[0], centers[1], secondRadius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored, so the view is always an expandSize square.
        setMeasuredDimension(PrefConfig.expandSize, PrefConfig.expandSize);
    }
}
