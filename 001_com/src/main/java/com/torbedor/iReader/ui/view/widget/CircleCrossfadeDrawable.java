/*
 * Draws a bitmap center-cropped into a circle, with an optional overlay bitmap drawn beneath it as
 * a placeholder, and can crossfade from the overlay to the bitmap over one second. Setting either
 * bitmap rebuilds its BitmapShader, recomputes the bounds and radius from the current bitmaps, and
 * refreshes both shader matrices, so the two images share one circle. The draw size comes from the
 * main bitmap when present, otherwise from the overlay, and is capped at DEFAULT_SIZE on each
 * axis. An animator drives the shared fraction field, which draw turns into opposite alphas for
 * the two paints.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.LinearInterpolator;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

@SuppressWarnings("unused")
public class CircleCrossfadeDrawable extends Drawable {

    /**
     * 绘制尺寸的上限
     * <p/>
     * 由30dp换算成的像素值
     */
    public static final int DEFAULT_SIZE = Util.dipToPixel(APP.getAppContext(), 30);

    protected Paint bitmapPaint;
    protected Paint overlayPaint;

    /**
     * 最终尺寸
     */
    protected RectF bounds;

    private Bitmap overlayBitmap;
    protected Bitmap bitmap;

    private Shader bitmapShader;
    private Shader overlayShader;

    private Matrix bitmapMatrix;
    private Matrix overlayMatrix;

    private ValueAnimator animator;

    private float radius;
    /**
     * Crossfade progress from 0 to 1; draw reads it only while animating is true.
     */
    private float fraction = 0f;
    /**
     * Set in the animator's start callback and cleared on end or cancel, so it becomes true only
     * once the animator has actually started.
     */
    private boolean animating = false;

    public CircleCrossfadeDrawable() {
        this(null);
    }

    public CircleCrossfadeDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        initPaints();
        updateBitmapShader();
    }

    private void initPaints() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bounds = new RectF();
        bitmapMatrix = new Matrix();
        overlayMatrix = new Matrix();
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        updateOverlayShader();
    }

    public void setBitmapWithoutAnimation(Bitmap bitmap) {
        setBitmap(bitmap, false);
    }

    /**
     * With removeOverlay true and no crossfade running, the new bitmap fades in over the overlay;
     * otherwise fraction is set to 1 and no new animation starts.
     */
    public void setBitmap(Bitmap bitmap, boolean removeOverlay) {
        this.bitmap = bitmap;
        updateBitmapShader();
        if (removeOverlay && !animating) {
            startAnimation();
        } else {
            fraction = 1f;
        }
    }

    private void updateBitmapShader() {
        if (bitmap == null)
            return;
        setBounds(0, 0, getDrawWidth(), getDrawHeight());
        bitmapShader = new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP);
        bitmapPaint.setShader(bitmapShader);
        bounds.set(0, 0, getDrawWidth(), getDrawHeight());
        // Uses integer halves: a 45x31 draw size gives radius min(22, 15) = 15.
        radius = Math.min(getDrawHeight() / 2, getDrawWidth() / 2);
        updateMatrices();
        invalidateSelf();
    }

    private void updateOverlayShader() {
        if (overlayBitmap == null)
            return;
        setBounds(0, 0, getDrawWidth(), getDrawHeight());
        overlayShader = new BitmapShader(overlayBitmap, TileMode.CLAMP, TileMode.CLAMP);
        overlayPaint.setShader(overlayShader);
        bounds.set(0, 0, getDrawWidth(), getDrawHeight());
        // The bounds come from getDrawWidth and getDrawHeight, which prefer the main bitmap's
        // size, so an overlay set after the bitmap is cropped into the bitmap's circle.
        radius = Math.min(getDrawWidth() / 2, getDrawHeight() / 2);
        updateMatrices();
        invalidateSelf();
    }

    /**
     * 更新Shader的Matrix 使图片居中裁剪并铺满绘制区域
     */
    private void updateMatrices() {
        // Both matrices go back to identity, so a previous scale or translate never carries into
        // the new one.
        bitmapMatrix.set(null);
        overlayMatrix.set(null);
        bitmapMatrix.reset();
        overlayMatrix.reset();
        float scale = 0, dx = 0, dy = 0;

        // 0.5f+dx 用于四舍五入
        if (bitmap != null) {
            // Compares aspect ratios without division: a relatively wider image is scaled to fill
            // the height and centered horizontally, and a taller one fills the width and is
            // centered vertically. For example, a 200x100 bitmap in 90x90 bounds gives 18000 >
            // 9000, so scale = 0.9 and dx = (90 - 180) * 0.5 = -45.
            if (bitmap.getWidth() * bounds.height() > bounds.width() * bitmap.getHeight()) {
                scale = bounds.height() / bitmap.getHeight();
                dx = (bounds.width() - bitmap.getWidth() * scale) * 0.5f;
            } else {
                scale = bounds.width() / bitmap.getWidth();
                dy = (bounds.height() - bitmap.getHeight() * scale) * 0.5f;
            }
            if (bitmapShader != null) {
                bitmapMatrix.setScale(scale, scale);
                // Offsets are cast to int after 0.5 is added; for dx = -45 that gives (int)(-44.5)
                // = -44.
                bitmapMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                bitmapShader.setLocalMatrix(bitmapMatrix);
            }
        }
        // Cleared because each branch sets only one of dx and dy; without this, the main bitmap's
        // offset on the other axis would carry into the overlay's matrix.
        scale = 0;
        dx = 0;
        dy = 0;
        if (overlayBitmap != null) {
            if (overlayBitmap.getWidth() * bounds.height() > bounds.width() * overlayBitmap.getHeight()) {
                scale = bounds.height() / overlayBitmap.getHeight();
                dx = (bounds.width() - overlayBitmap.getWidth() * scale) * 0.5f;
            } else {
                scale = bounds.width() / overlayBitmap.getWidth();
                dy = (bounds.height() - overlayBitmap.getHeight() * scale) * 0.5f;
            }
            if (overlayShader != null) {
                overlayMatrix.setScale(scale, scale);
                overlayMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                overlayShader.setLocalMatrix(overlayMatrix);
            }
        }
    }

    /**
     * Also resets fraction to 0, so the next crossfade begins with the overlay fully shown.
     */
    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        fraction = 0f;
    }

    /**
     * Cancels any earlier animator first, whose cancel callback clears animating. It then runs a
     * linear 0-to-1 animation over 1000 ms that invalidates the drawable on every frame.
     */
    public void startAnimation() {
        cancelAnimation();
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(1000);
        animator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = animation.getAnimatedFraction();
                invalidateSelf();
            }
        });
        animator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        if (!animator.isRunning())
            animator.start();
    }

    /**
     * 先绘制占位Bitmap 再绘制目标Bitmap 动画期间两者交叉淡入淡出
     * <p/>
     * 绘制尺寸不超过CircleCrossfadeDrawable.DEFAULT_SIZE, 图片居中裁剪成圆形
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        // The overlay's alpha is 255 * (1 - fraction) only while both images exist and the
        // crossfade runs. At fraction 0.25 that is (int)191.25 = 191, while the bitmap drawn over
        // it gets (int)63.75 = 63.
        if (overlayBitmap != null) {
            if (bitmap != null && animating) {
                overlayPaint.setAlpha((int) (255f * (1 - fraction)));
            } else {
                overlayPaint.setAlpha(255);
            }
            canvas.drawCircle(getDrawWidth() / 2, getDrawHeight() / 2, radius, overlayPaint);
        }
        if (bitmap != null) {
            if (animating) {
                bitmapPaint.setAlpha((int) (255f * fraction));
            } else {
                bitmapPaint.setAlpha(255);
            }
            canvas.drawCircle(getDrawWidth() / 2, getDrawHeight() / 2, radius, bitmapPaint);
        }
    }

    /**
     * 取 圆形Bitmap宽度 和 默认宽度的 较小值
     */
    public int getDrawWidth() {
        // Main bitmap width if set, else overlay width, else DEFAULT_SIZE, and never more than
        // DEFAULT_SIZE. For example, if DEFAULT_SIZE were 90, a 200-pixel-wide bitmap gives 90 and
        // a 60-pixel one gives 60.
        return Math.min(bitmap == null ? (overlayBitmap == null ? DEFAULT_SIZE : overlayBitmap.getWidth()) : bitmap.getWidth(), DEFAULT_SIZE);
    }

    /**
     * 取 圆形Bitmap高度 和 默认高度的 较小值
     */
    public int getDrawHeight() {
        return Math.min(bitmap == null ? (overlayBitmap == null ? DEFAULT_SIZE : overlayBitmap.getHeight()) : bitmap.getHeight(), DEFAULT_SIZE);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the area outside the circle stays transparent and both images fade.
        return PixelFormat.TRANSLUCENT;
    }
}
