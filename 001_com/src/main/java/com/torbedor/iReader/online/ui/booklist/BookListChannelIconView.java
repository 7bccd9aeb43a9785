/*
 * Draws a book-list channel icon as a bitmap tilted about the vertical axis with a 3D camera, and
 * shows a default cover until a real cover arrives. setBitmap shows a cover at once, while
 * setBitmapAnim fades it in over 500 ms through CoverFadeAnimation, which drives coverAlpha from 0
 * to 1 and clears animating at the end. reset returns to the default cover. onDraw paints the
 * default cover unless a cover is fully opaque, then overlays the cover at coverAlpha.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil2;

public class BookListChannelIconView extends View {

    private Bitmap defaultCover;
    /**
     * Opacity of the loaded cover, from 0 to 1; the default cover stays drawn underneath until
     * this is exactly 1.
     */
    private float coverAlpha = 0;

    private Bitmap coverBitmap;
    private Camera camera;
    private Matrix transformMatrix;
    private PaintFlagsDrawFilter drawFilter;
    private Paint paint;
    /**
     * 书籍封面逐渐显现的动画效果
     */
    private CoverFadeAnimation fadeAnimation;
    /**
     * True during a fade, so setBitmap does not jump coverAlpha to 1 partway through.
     */
    private boolean animating = false;
    private Rect drawRect;

    public BookListChannelIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BookListChannelIconView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        defaultCover = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
        paint = new Paint();
        paint.setAntiAlias(true);
        camera = new Camera();
        transformMatrix = new Matrix();
        // 允许过滤
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        fadeAnimation = new CoverFadeAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Both bitmaps are scaled into the full view bounds; onDraw needs a size change to have
        // set this first.
        drawRect = new Rect(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        camera.save();
        canvas.save();
        // Camera.setLocation exists only from API 14; older versions keep the default camera
        // position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            camera.setLocation(0, 0, -5.0f);
        }
        camera.rotateY(18);
        camera.getMatrix(transformMatrix);
        // Shifting by -h/2 before the rotation and by +h/2 after moves the perspective centre to
        // mid-height; for a height of 200 that is -100, then +100.
        transformMatrix.preTranslate(0, -getHeight() / 2);
        transformMatrix.postTranslate(0, getHeight() / 2);
        canvas.concat(transformMatrix);
        if (coverBitmap == null || coverAlpha != 1) {
            paint.setAlpha(255);
            canvas.drawBitmap(defaultCover, null, drawRect, paint);
        }
        if (coverBitmap != null && coverAlpha > 0) {
            // Midway through a fade, alpha 0.5 gives a paint alpha of 127, drawn over the opaque
            // default cover.
            paint.setAlpha((int) (coverAlpha * 255f));
            canvas.drawBitmap(coverBitmap, null, drawRect, paint);
        }
        canvas.restore();
        camera.restore();
    }

    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (!animating) {
            coverAlpha = 1f;
        }
        this.coverBitmap = bitmap;
        invalidate();
    }

    public void reset() {
        // Reloads the default cover when BitmapUtil2 reports the held bitmap invalid.
        if (BitmapUtil2.isInvalid(defaultCover)) {
            defaultCover = VolleyLoader.getInstance().get(getContext(),
                    R.drawable.booklist_channel_cover);
        }
        coverAlpha = 0;
        animating = false;
        clearAnimation();
        coverBitmap = null;
        invalidate();
    }

    public void setBitmapAnim(Bitmap bitmap) {
        // Passing the same bitmap again is ignored, so a repeated load does not restart the fade.
        if (bitmap == null || coverBitmap == bitmap) {
            return;
        }
        animating = true;
        startAnimation(fadeAnimation);
        this.coverBitmap = bitmap;
        invalidate();
    }

    private class CoverFadeAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The duration and end listener are set here, and the end listener clears animating so
            // later setBitmap calls show covers at full opacity.
            setDuration(500);
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // coverAlpha follows interpolated time from 0 to 1, and each step redraws the view.
            coverAlpha = interpolatedTime;
            invalidate();
        }
    }
}
