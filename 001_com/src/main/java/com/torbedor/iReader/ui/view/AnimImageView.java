/*
 * Draws a cover bitmap inside the padded content area, with optional edge shader bitmaps laid in
 * the padding. A placeholder (a tinted rectangle plus a centred default bitmap) fades out while
 * the real bitmap fades in. setImageBitmap starts an ImageFadeAnimation that writes the shared
 * animProgress field, and onDraw reads that field on every frame to set both alphas. onMeasure
 * derives the height from the width through hwRatio. A pressed overlay and an optional radial
 * gradient are painted last, on top of the cover.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.animation.TimedAnimation;

public class AnimImageView extends View {

    private Bitmap bitmap;

    private Bitmap defaultBitmap;

    private Bitmap leftShader;

    private Bitmap rightShader;

    private Bitmap topShader;

    private Bitmap bottomShader;

    private int gradientStartColor;

    private int gradientEndColor;

    private float gradientCenterX;

    private float gradientCenterY;

    private float gradientRadius;

    private Paint bitmapPaint;

    private Paint shadowPaint;

    private Paint gradientPaint;

    private Paint pressedPaint;

    /**
     * The ratio of content height to content width, used by onMeasure. Padding is excluded on both
     * sides of the ratio.
     */
    private float hwRatio = 0.5f;

    /**
     * Fade position: 0 shows only the placeholder and 1 shows only the cover. It is written by the
     * animation, by cancelAnimation and by onDraw.
     */
    private float animProgress;

    private ImageFadeAnimation animation;

    private Rect bitmapRect;

    private Rect defaultBitmapRect;

    private Rect leftShaderRect;

    private Rect rightShaderRect;

    private Rect topShaderRect;

    private Rect bottomShaderRect;

    private RadialGradient gradient;

    private boolean drawCoverShadow = false;

    private boolean drawAroundShadow = false;

    private boolean pressed = false;

    /**
     * Computed once when the class loads, from the application context. These values are applied
     * only while the around-shadow mode is on.
     */
    public static final int horizontalPadding = Util.dipToPixel2(APP.getAppContext(), 4); // 左右边距

    public static final int topPadding = Util.dipToPixel2(APP.getAppContext(), 4); // 上边距

    public static final int bottomPadding = Util.dipToPixel2(APP.getAppContext(), 5); // 下边距

    public AnimImageView(Context context) {
        super(context);
        initResources();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AnimImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initResources();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setHWRatio(float ratio) {
        hwRatio = ratio;
    }

    public void setIsDrawCoverShadow(boolean isDraw) {
        drawCoverShadow = isDraw;
    }

    /**
     * Switching padding here moves the content area. The edge shader rectangles are built from the
     * padding at first draw and kept afterwards, so they keep whatever padding was set at that
     * time.
     */
    public void setIsDrawAroundShadow(boolean isDraw) {
        drawAroundShadow = isDraw;
        if (drawAroundShadow) {
            setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
        } else {
            setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec size whatever its mode and ignores the height spec. Example: width 200px,
        // padding 4/4/4/5px, ratio 0.5 gives (200-8)*0.5 = 96, plus 4 plus 5, for a height of 105.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) ((width - getPaddingLeft() - getPaddingRight()) * hwRatio) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    private void initResources() {
        bitmapRect = new Rect();
        defaultBitmapRect = new Rect();

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        bitmapPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        shadowPaint.setColor(0x19222222);
        shadowPaint.setStyle(Paint.Style.FILL);
        pressedPaint = new Paint();
        pressedPaint.setColor(0x28000000);

        // onSizeChanged reads this bitmap's size, so it has to be loaded before the first layout.
        defaultBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.digest_list_default);

        gradientPaint = new Paint();
        gradientStartColor = 0x00000000;
        gradientEndColor = 0x1E000000;

        leftShader = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_left);
        rightShader = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_right);
        topShader = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_top);
        bottomShader = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_bottom);
    }

    /**
     * defaultBitmapRect was sized from the previous bitmap in onSizeChanged. It is only recomputed
     * when the view's size changes.
     */
    public void setDefBitmap(int resid) {
        defaultBitmap = VolleyLoader.getInstance().get(getContext(), resid);
    }

    /**
     * Any running fade is cancelled first, which resets animProgress to 0. With fade false,
     * animation stays null and onDraw jumps progress to 1 on the next frame. With fade true,
     * progress runs from 0 to 1 over 300 ms.
     */
    public void setImageBitmap(Bitmap bitmap, boolean fade) {
        this.bitmap = bitmap;

        cancelAnimation();

        if (fade) {
            animation = new ImageFadeAnimation();
            animation.setDuration(300L);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.startOnNextFrame();
        }

        invalidate();
    }

    public void cancelAnimation() {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }

        // Resetting here makes the placeholder visible again until a new bitmap or fade sets the
        // progress.
        animProgress = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A placeholder smaller than the content box is centred in it. A larger one has its offset
        // clamped to 0 and is stretched to the box. Example: content 192x96 and bitmap 100x50 give
        // offsets 46 and 23.
        int offsetX = (width - defaultBitmap.getWidth()) / 2;
        int offsetY = (height - defaultBitmap.getHeight()) / 2;
        int left = getPaddingLeft() + ((offsetX > 0) ? offsetX : 0);
        int top = getPaddingTop() + ((offsetY > 0) ? offsetY : 0);
        int right = getPaddingRight() + ((offsetX > 0) ? offsetX : 0);
        int bottom = getPaddingBottom() + ((offsetY > 0) ? offsetY : 0);
        defaultBitmapRect.set(left, top, getWidth() - right, getHeight() - bottom);

        // The cover is always stretched to the full content box, regardless of its own aspect
        // ratio.
        bitmapRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animation != null) {
            animation.invalidateView(this);
        }

        // Once a usable bitmap exists and no fade is running, progress is forced to 1. This covers
        // both the no-fade path and the moment after a fade has ended.
        if (!isBitmapEmpty() && (animation == null || animation.hasEnded())) {
            animProgress = 1.0f;
        }

        // These four rectangles are built lazily from size and padding on the first draw and are
        // never rebuilt.
        if (leftShaderRect == null) {
            leftShaderRect = new Rect(0, getPaddingTop(), getPaddingLeft(), getHeight() - getPaddingBottom());
        }
        if (rightShaderRect == null) {
            rightShaderRect = new Rect(getWidth() - getPaddingRight(), getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
        }
        if (topShaderRect == null) {
            topShaderRect = new Rect(0, 0, getWidth(), getPaddingTop());
        }
        if (bottomShaderRect == null) {
            bottomShaderRect = new Rect(0, getHeight() - getPaddingBottom(), getWidth(), getHeight());
        }

        // The edge bitmaps are drawn on every frame. With zero padding their rectangles have zero
        // width or height.
        canvas.drawBitmap(leftShader, null, leftShaderRect, null);
        canvas.drawBitmap(rightShader, null, rightShaderRect, null);
        canvas.drawBitmap(topShader, null, topShaderRect, null);
        canvas.drawBitmap(bottomShader, null, bottomShaderRect, null);

        // 占位底色与默认图
        if (animProgress < 1.0f) {
            // The tint fades with progress. At progress 0 the alpha is 25; at 0.6 it is (0.4*25.5)
            // = 10.2, truncated to 10.
            shadowPaint.setAlpha((int) ((1.0f - animProgress) * 25.5f));
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), shadowPaint);

            // The default bitmap is drawn at full opacity until progress reaches 1. The cover
            // hides it only by blending over it.
            canvas.drawBitmap(defaultBitmap, null, defaultBitmapRect, null);
        }

        // 书封面
        if (animProgress > 0 && !isBitmapEmpty()) {
            // At progress 0.5 the cover's alpha is 127.
            bitmapPaint.setAlpha((int) (animProgress * 255));
            canvas.drawBitmap(bitmap, null, bitmapRect, bitmapPaint);
        }

        // The dark overlay is shown only when the view is clickable and the pressed flag is set.
        if (isClickable() && pressed) {
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), pressedPaint);
        }

        if (drawCoverShadow) {
            drawCoverShadowGradient(canvas);
        }
    }

    /**
     * A recycled bitmap counts as empty, so onDraw never draws it.
     */
    public boolean isBitmapEmpty() {
        return bitmap == null || bitmap.isRecycled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN, UP and CANCEL change the pressed flag. The event still goes to super, so
        // normal click handling keeps working.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // onDraw reads this field rather than isPressed(), and invalidate redraws the overlay.
        this.pressed = pressed;
        invalidate();
    }

    private class ImageFadeAnimation extends TimedAnimation {

        private ImageFadeAnimation() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void start() {
            super.start();
        }

        @Override
        protected void applyProgress(float progress) {
            super.applyProgress(progress);

            // postInvalidate can be called off the UI thread. The next onDraw then picks up the
            // new progress for both alphas.
            animProgress = progress;
            postInvalidate();
        }

        @Override
        public void cancel() {
            super.cancel();

            // Cancelling puts the view back to placeholder-only until onDraw sees a usable bitmap
            // with no animation running.
            animProgress = 0;
        }
    }

    private void drawCoverShadowGradient(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // Both centre coordinates scale with the width. The radius is the distance to the
        // bottom-right corner, so the end colour lands there. Example: 200x105 gives a centre of
        // (60, 55) and a radius of sqrt(140² + 50²), about 148.7.
        gradientCenterX = width * 0.3f;
        gradientCenterY = width * 0.275f;
        gradientRadius = (float) Math.sqrt((width - gradientCenterX) * (width - gradientCenterX) + (height - gradientCenterY) * (height - gradientCenterY));

        if (gradientRadius > 0) {
            // The gradient is built once from the first draw's size and is not rebuilt when the
            // size changes.
            if (gradient == null) {
                gradient = new RadialGradient(gradientCenterX, gradientCenterY, gradientRadius, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
                gradientPaint.setShader(gradient);
            }

            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), gradientPaint);
        }
    }
}
