/*
 * Fills its whole bounds with a vertical three-color linear gradient. The constructor stores the
 * three colors and builds a single anti-aliased Paint, and that paint's shader is fixed at that
 * moment, so later changes to the bounds do not rescale the gradient. draw only fills the bounds
 * rectangle with this paint. setAlpha and setColorFilter change the same paint and then ask for a
 * redraw.
 */
package com.torbedor.iReader.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.DeviceInfor;

/**
 * Description: 线性渐变背景
 */

public class GradientBackgroundDrawable extends Drawable {

    private Paint gradientPaint;
    private int startColor, middleColor, endColor;

    public GradientBackgroundDrawable(
            @ColorInt int startColor,
            @ColorInt int middleColor,
            @ColorInt int endColor
    ) {
        this.startColor = startColor;
        this.middleColor = middleColor;
        this.endColor = endColor;
        initPaint();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initPaint() {
        gradientPaint = new Paint();
        gradientPaint.setAntiAlias(true);
        int colors[] = new int[]{startColor, middleColor, endColor};
        // Each stop is a fraction of the gradient line, which runs from y 0 to 35% of the display
        // height. With a display height of 2000, the line spans 0..700, the middle color sits at y
        // 294 and the end color at y 546. CLAMP keeps the end color for every row below that.
        float positions[] = new float[]{0f, 0.42f, 0.78f};
        gradientPaint.setShader(
                new LinearGradient(0, 0, 0, DeviceInfor.DisplayHeight() * 0.35f, colors, positions, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom, gradientPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        if (gradientPaint != null) {
            gradientPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        gradientPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the colors or the alpha set on the paint may be partly
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
