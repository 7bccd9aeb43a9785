/*
 * Back button drawn as a left-pointing chevron, a thick translucent dark stroke under a thin grey
 * one. All three constructors set the two stroke widths before initPaint.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ad.util.DeviceUtils;

/**
 * 视频播放的返回按钮
 *
 */
public class VideoBackBtn extends View {
    /**
     * 细线宽度
     */
    private int thinStrokeWidth;
    /**
     * 粗线宽度
     */
    private int thickStrokeWidth;
    /**
     * 画笔
     */
    private Paint paint;

    /**
     * The widths are set before initPaint because initPaint reads thinStrokeWidth.
     */
    public VideoBackBtn(Context context) {
        super(context);
        thinStrokeWidth = DeviceUtils.dipToPx(getContext(), 1);
        thickStrokeWidth = DeviceUtils.dipToPx(getContext(), 3);
        initPaint();
    }

    public VideoBackBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        thinStrokeWidth = DeviceUtils.dipToPx(getContext(), 1);
        thickStrokeWidth = DeviceUtils.dipToPx(getContext(), 3);
        initPaint();
    }

    public VideoBackBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        thinStrokeWidth = DeviceUtils.dipToPx(getContext(), 1);
        thickStrokeWidth = DeviceUtils.dipToPx(getContext(), 3);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(thinStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 先画半透明的粗底线，再画灰色的细线
        paint.setStrokeWidth(thickStrokeWidth);
        paint.setColor(0xAA2B2C2F);
        // For a 30 × 30 view the chevron runs from (20,5) to (10,15) to (20,25); integer division
        // rounds odd sizes down.
        canvas.drawLine(getWidth() * 2 / 3, getHeight() / 6, getWidth() / 3, getHeight() / 2, paint);
        canvas.drawLine(getWidth() / 3, getHeight() / 2, getWidth() * 2 / 3, getHeight() * 5 / 6, paint);
        // The thin grey pass repeats the same two lines, so it sits centred on the dark outline.
        paint.setStrokeWidth(thinStrokeWidth);
        paint.setColor(0xff999999);
        canvas.drawLine(getWidth() * 2 / 3, getHeight() / 6, getWidth() / 3, getHeight() / 2, paint);
        canvas.drawLine(getWidth() / 3, getHeight() / 2, getWidth() * 2 / 3, getHeight() * 5 / 6, paint);
    }
}
