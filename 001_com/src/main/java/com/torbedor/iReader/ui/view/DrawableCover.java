/*
 * Acts as a book-cover drawable. It paints a default bitmap as a placeholder, with the wrapped
 * book title and an optional book-type icon near the bottom, and lays a real cover bitmap over it
 * once one is supplied. A cover is swapped in at once by setCover or faded in by setCoverAnim,
 * which starts CoverAnimation on a host View. While the view animates, applyTransformation copies
 * progress into coverAlpha and invalidates. draw uses coverAlpha both to fade the cover and to
 * decide whether the placeholder and title still need painting. Layout sizes come from the default
 * bitmap unless the fixed-size constructor supplies width and height.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.Util;

public class DrawableCover extends BitmapDrawable {
    public String mName;
    public int mBookType;
    /**
     * Cover opacity from 0 to 1. At 1 the cover fully hides the placeholder, so draw skips the
     * default bitmap and the title underneath.
     */
    private float coverAlpha;
    private BitmapDrawable coverDrawable;
    private Bitmap defaultBitmap;
    private Bitmap coverBitmap;
    /**
     * True from setCoverAnim until the fade ends, is cancelled or is reset; while it is true,
     * setCover leaves coverAlpha to the animation.
     */
    private boolean animating = false;
    private Context context;
    private int titleTextSize;
    private int titleTop;
    private int titleMaxWidth;
    private int textCenterX;
    /**
     * Title wrapping and icon placement use this origin-based rect, while the bitmaps are
     * stretched to getBounds().
     */
    private Rect contentBounds;
    private TextPaint titlePaint;
    private boolean drawTitleOnTop;
    private Paint paint;
    private ColorFilter colorFilter;
    public String mCoverPath;
    private Bitmap bookTypeIcon;
    private Rect iconSrcRect;
    private Rect iconDstRect;
    /**
     * Zero means use the default bitmap's size.
     */
    private int fixedWidth, fixedHeight;
    private int titlePadding;

    public DrawableCover(Context context, String title, Bitmap defaultBitmap,
                         Bitmap coverBitmap) {
        this.context = context;
        this.defaultBitmap = defaultBitmap;
        this.mName = title;
        // A null or recycled cover is ignored, leaving the placeholder; initDrawing gives full
        // opacity only when a cover was kept.
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            this.coverDrawable = new BitmapDrawable(coverBitmap);
        }
        initDrawing(-1);
    }

    public DrawableCover(Context context, String title, Bitmap defaultBitmap,
                         Bitmap coverBitmap, int bookType) {
        this.defaultBitmap = defaultBitmap;
        this.context = context;
        this.mBookType = bookType;
        this.mName = title;
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            this.coverDrawable = new BitmapDrawable(coverBitmap);
        }
        initDrawing(-1);
    }

    /**
     * Draws the title on top of the cover.
     *
     * @param textColor
     *            title color, 0 for the default color
     */
    public DrawableCover(Context context, String title, Bitmap defaultBitmap,
                         Bitmap coverBitmap, int bookType, int textColor) {
        this.defaultBitmap = defaultBitmap;
        this.context = context;
        this.mBookType = bookType;
        this.mName = title;
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            this.coverDrawable = new BitmapDrawable(coverBitmap);
        }
        // Only this constructor paints the title above the cover rather than under it.
        drawTitleOnTop = true;
        initDrawing(textColor);
    }

    public DrawableCover(Context context, String title, Bitmap defaultBitmap,
                         Bitmap coverBitmap, int bookType, int width, int height) {
        this.defaultBitmap = defaultBitmap;
        this.context = context;
        this.mBookType = bookType;
        this.fixedWidth = width;
        this.fixedHeight = height;
        this.mName = title;
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            this.coverDrawable = new BitmapDrawable(coverBitmap);
        }
        initDrawing(-1);
    }

    public void resetDefaultBitmap(Bitmap dftBmp) {
        this.defaultBitmap = dftBmp;
    }

    private void initDrawing(int textColor) {
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // Example: a 200x280 default bitmap with no fixed size gives bounds 0,0,200,280 and a text
        // center x of 100.
        contentBounds = new Rect(0, 0, fixedWidth == 0 ? defaultBitmap.getWidth() : fixedWidth, fixedHeight == 0 ? defaultBitmap.getHeight() : fixedHeight);
        textCenterX = contentBounds.right >> 1;
        bookTypeIcon = BitmapUtil2.getBookTypeIcon(mBookType);
        if (!BitmapUtil2.isRecycled(bookTypeIcon)) {
            iconSrcRect = new Rect(0, 0, bookTypeIcon.getWidth(),
                    bookTypeIcon.getHeight());
            // The icon is centered on textCenterX with its bottom 10dp above the bottom edge. For
            // example, a 40x20 icon, 280px height and 10dp=20px give the rect 80,240,120,260.
            int left = textCenterX - (iconSrcRect.right >> 1);
            int top = contentBounds.bottom - iconSrcRect.bottom
                    - Util.dipToPixel(context, 10);
            iconDstRect = new Rect(left, top, left + iconSrcRect.right, top
                    + iconSrcRect.bottom);
        }
        initTextPaint(textColor);
        // Created here so that setCoverAnim and draw can read its start time and duration even
        // before any fade has run.
        coverAnimation = new CoverAnimation();
        if (coverDrawable != null) {
            // A cover known at construction shows fully, with no fade.
            coverAlpha = 1f;
        }
    }

    private void initTextPaint(int textColor) {
        titleTextSize = Util
                .dipToPixel2(IreaderApplication.getInstance(), 18);
        titlePadding = Util.dipToPixel2(context, 10);
        titleTop = Util.dipToPixel2(context, 35);
        // Example: 200px wide with 20px padding leaves 160px for each title line.
        titleMaxWidth = contentBounds.right - (titlePadding << 1);
        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // 0 selects a fixed default color. Any other value, including the -1 the other
        // constructors pass, is used as the color as given.
        titlePaint.setColor(textColor == 0 ? -9159133 : textColor);
        titlePaint.setTextSize(titleTextSize);
        titlePaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    public void setCover(Bitmap bmp) {
        if (!BitmapUtil2.isRecycled(bmp)) {
            // While a fade is running, alpha is left to the animation; otherwise the new cover is
            // shown fully at once.
            if (!animating) {
                animating = false;
                coverAlpha = 1f;
            }
            coverDrawable = new BitmapDrawable(bmp);
            invalidateSelf();
        } else {
            this.coverDrawable = null;
        }
    }

    private CoverAnimation coverAnimation;

    public void setCoverAnim(Bitmap bmp, View targetView) {
        // Same bitmap as the current cover: returns so the fade isn't restarted.
        if (coverDrawable != null && coverDrawable.getBitmap() == bmp)
            return;
        if (!BitmapUtil2.isRecycled(bmp)) {
            animating = true;
            coverDrawable = new BitmapDrawable(bmp);
            coverBitmap = bmp;
            // Animations run on a View, so the fade is started on the host view, which calls
            // applyTransformation as it draws.
            targetView.startAnimation(coverAnimation);
            invalidateSelf();
        } else {
            this.coverDrawable = null;
        }
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The placeholder is painted whenever there is no usable cover or the cover is still
        // partly transparent.
        if ((coverDrawable == null || BitmapUtil2.isRecycled(coverDrawable.getBitmap()) || coverAlpha < 1f)) {
            canvas.drawBitmap(defaultBitmap, null, getBounds(), paint);
        }
        // Title and icon go under the cover only in that same partly transparent state; drawTitle
        // also applies its own skip rule.
        if (!drawTitleOnTop && coverAlpha < 1f) {
            drawTitle(canvas);
            if (!BitmapUtil2.isRecycled(bookTypeIcon)) {
                canvas.drawBitmap(bookTypeIcon, iconSrcRect, iconDstRect, null);
            }
        }
        if (coverDrawable != null && !BitmapUtil2.isRecycled(coverDrawable.getBitmap())) {
            coverDrawable.setColorFilter(colorFilter);
            coverDrawable.setBounds(getBounds());
            // Once more than the duration has passed since the animation's start time, the cover
            // is drawn opaque. Otherwise alpha is coverAlpha scaled to 0..255; for example, 0.4
            // gives 102.
            if (AnimationUtils.currentAnimationTimeMillis() - coverAnimation.getStartTime() > coverAnimation
                    .getDuration()) {
                coverDrawable.setAlpha(255);
            } else {
                coverDrawable.setAlpha((int) (coverAlpha * 255));
            }
            coverDrawable.draw(canvas);
        }
        if (drawTitleOnTop) {
            drawTitle(canvas);
        }
    }

    /**
     * Draws the book name centered and wrapped; the last line that fits ends with dots.
     */
    private void drawTitle(Canvas canvas) {
        // The title would lie under a fully opaque cover, so there is nothing visible to draw.
        if (coverDrawable != null && coverAlpha == 1f && !drawTitleOnTop)
            return;

        if (TextUtils.isEmpty(mName))
            return;

        StringBuilder stringBuild = new StringBuilder(mName);
        int strLen = stringBuild.length();
        float[] widths = new float[strLen];
        titlePaint.getTextWidths(mName, widths);
        Paint.FontMetricsInt metrics = titlePaint.getFontMetricsInt();
        int lineHeight = metrics.bottom - metrics.top;
        int x = textCenterX;
        int y = titleTop;
        // Lines are drawn only while the baseline y is above this. Example: 280px height, titleTop
        // 70px and a 48px line give 162, so baselines 70 and 118 fit and a third at 166 does not.
        int bottomLine = contentBounds.bottom - titleTop - lineHeight;
        float tmpWidth = 0;
        int index = 0, brIdx = -1;
        int i;
        for (i = 0; i < widths.length && y < bottomLine; i++) {
            char ch = stringBuild.charAt(i);
            tmpWidth += widths[i];
            // Overflow: the character at i no longer fits on the current line.
            if (tmpWidth > titleMaxWidth) {
                int nextY = y + lineHeight;
                // There is no room for another line. The overflowing character and the next one
                // become dots (one is appended at the end of the text), the line is drawn through
                // them, and the loop ends because y then passes bottomLine.
                if (nextY > bottomLine) {
                    int dotIdx = i + 1;
                    stringBuild.setCharAt(i, '.');
                    int end = dotIdx + 1;
                    if (strLen < end) {
                        stringBuild.append('.');
                    } else {
                        stringBuild.setCharAt(dotIdx, '.');
                    }
                    canvas.drawText(stringBuild, index, end, x, y, titlePaint);
                    i = dotIdx;
                } else if (ch != ' ' && brIdx >= 0) {
                    if (brIdx > index) {
                        canvas.drawText(stringBuild, index, brIdx, x, y, titlePaint);
                        i = brIdx;
                    } else {
                        ch = stringBuild.charAt(index);
                        i = index;
                    }
                } else {
                    // With no break point, the line is cut right before the overflowing character.
                    canvas.drawText(stringBuild, index, i, x, y, titlePaint);
                }
                index = i;
                y = nextY;
                tmpWidth = 0;
                brIdx = -1;
            }
            // brIdx marks the position after the last space. Characters above 255 clear it, so
            // such text wraps at the overflowing character.
            if (ch == ' ') {
                brIdx = i + 1;
            } else if (ch > 255) {
                brIdx = -1;
            }
        }
        // Draws any remaining text that never overflowed, if there is still room.
        if (index < i && y < bottomLine) {
            canvas.drawText(stringBuild, index, i, x, y, titlePaint);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.colorFilter = cf;
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getIntrinsicWidth() {
        return defaultBitmap == null ? 0 : defaultBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return defaultBitmap == null ? 0 : defaultBitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return defaultBitmap == null ? 0 : defaultBitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return defaultBitmap == null ? 0 : defaultBitmap.getHeight();
    }

    /**
     * Stops the fade on the view and drops the cover, showing the placeholder and title until a
     * new cover is set.
     */
    public void resetAnim(View targetView) {
        animating = false;
        targetView.clearAnimation();
        coverAlpha = 0;
        coverDrawable = null;
        invalidateSelf();
    }

    public BitmapDrawable getCoverDrawable() {
        return coverDrawable;
    }

    public void detachFromWindow() {
        // A fade interrupted by detaching jumps to full opacity, so the cover isn't left
        // half-drawn.
        if (animating) {
            coverAnimation.cancel();
            coverAlpha = 1f;
            animating = false;
            invalidateSelf();
        }
    }

    public Bitmap getBackground() {
        return defaultBitmap;
    }

    /**
     * Fade driver: its only effect is copying interpolated time (0 to 1 over 500ms) into
     * coverAlpha and invalidating; its end listener clears animating.
     */
    private class CoverAnimation extends Animation {
        @Override
        public void initialize(int width, int height, int parentWidth,
                               int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Duration and listener are set in initialize, which the view calls when the animation
            // starts.
            setDuration(500L);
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
        protected void applyTransformation(float interpolatedTime,
                                           Transformation t) {
            coverAlpha = interpolatedTime;
            invalidateSelf();
        }

    }
}
