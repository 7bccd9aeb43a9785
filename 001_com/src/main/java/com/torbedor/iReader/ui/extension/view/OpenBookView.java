/*
 * Animates a book cover between its rectangle on the shelf and the full view. startAnim records
 * the cover, its size and its position, then runs progress from 0 to 1. endAnim reuses that size
 * but starts from the point given to setFirstPoint and runs progress from 1 to 0. Each animation
 * frame stores progress and invalidates, and onDraw linearly blends the two rectangles. clearCache
 * drops the cover and the point, after which nothing is drawn and isFirstPointSetted reports
 * false.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.torbedor.iReader.bookshelf.item.ShelfBookInfo;

/**
 * The shelf's opening animation: the tapped book's cover grows from its place on the shelf to
 * fill the view (startAnim), and on the way back shrinks to the first point set (endAnim).
 */
public class OpenBookView extends View {

    /**
     * Length of each open or close animation, in milliseconds.
     */
    private static final long DURATION = 300;

    private Point firstPoint;
    private Bitmap cover;
    private int coverWidth, coverHeight;
    private int fromX, fromY;
    private float progress;
    private final RectF rect = new RectF();

    public OpenBookView(Context context) {
        super(context);
    }

    /** Where the cover returns to when the book is closed. */
    public void setFirstPoint(Point point) {
        firstPoint = point;
    }

    public boolean isFirstPointSetted() {
        return firstPoint != null;
    }

    /** Grows the cover, drawn width x height at (x, y), to the whole view. */
    public void startAnim(Animator.AnimatorListener listener, Bitmap cover, int width, int height, int x, int y, String bookPath) {
        this.cover = cover;
        coverWidth = width;
        coverHeight = height;
        fromX = x;
        fromY = y;
        animate(0f, 1f, listener);
    }

    /** The book that was open (its place on the shelf is the first point set). */
    public void endAnim(Animator.AnimatorListener listener, ShelfBookInfo book) {
        endAnim(listener);
    }

    public void endAnim(Animator.AnimatorListener listener) {
        // setFirstPoint must have been called before this, since firstPoint is read directly; the
        // cover size still comes from the last startAnim.
        fromX = firstPoint.x;
        fromY = firstPoint.y;
        animate(1f, 0f, listener);
    }

    private void animate(float from, float to, Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to).setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // A null listener is allowed, in which case the animation runs without any start or end
        // notification.
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    public void clearCache() {
        cover = null;
        firstPoint = null;
        progress = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before startAnim, after clearCache, or once the bitmap has been
        // recycled elsewhere, since drawing a recycled bitmap throws.
        if (cover == null || cover.isRecycled()) {
            return;
        }
        // Blends the cover rect (progress 0) with the view rect (progress 1). For example, fromX
        // 100, cover width 200, view width 1000 and progress 0.5 give left 50 and right
        // 300×0.5+1000×0.5=650.
        rect.set(fromX * (1 - progress), fromY * (1 - progress),
                (fromX + coverWidth) * (1 - progress) + getWidth() * progress,
                (fromY + coverHeight) * (1 - progress) + getHeight() * progress);
        canvas.drawBitmap(cover, null, rect, null);
    }
}
