/*
 * Drives a MATRIX-scaled ImageView through one scale (mScaleAdjust) and one translation (mTransX,
 * mTransY), which applyMatrix turns into the image matrix. onLayout runs the opening only once: it
 * computes the fitting scale and either animates there from the caller's starting centre and
 * initial scale, or jumps straight to it. Pinches go to onScale, drags and taps go to the gesture
 * detector, and dismiss animates back to the starting centre before notifying the listener.
 * setScale is the one place the scale changes, and it raises the share callbacks when the scale
 * reaches or leaves the fitting scale. The setters must be called before the first layout to
 * affect the opening.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A full-screen image of the book's gallery. It opens from the image's rect on the page (its
 * starting position and initial scale) to the scale that fits the view, zooms with two fingers,
 * pans while zoomed, and on a tap shrinks back to the rect and is dismissed. The listener hears
 * of the open and the dismissal, and of the share bar: shown at the fitting scale, hidden while
 * zoomed.
 */
public class PinchImageView extends ImageView {

    private static final long ANIM_DURATION = 250;
    private static final float MAX_ZOOM = 4f;

    /** The scale that fits the view, reached once opened. */
    public float mStartingScale = 1f;
    /** The scale now drawn. */
    public float mScaleAdjust = 1f;

    /**
     * Scale at which the image appears on the page; the open animation starts from it and dismiss
     * returns to it.
     */
    private float mInitialScale = 1f;
    /**
     * Centre of the image on the page, in view coordinates. moveTo uses it as the image centre at
     * the start of opening and at the end of dismissal.
     */
    private float mStartX, mStartY;
    private float mTransX, mTransY;
    /**
     * Both this flag and mNeedAnimationOnShow must be true for the open animation; otherwise the
     * image appears directly at the fitting scale.
     */
    private boolean mHasOpenAnim = true;
    private boolean mNeedAnimationOnShow = true;
    /**
     * Set by the first layout that has a drawable, so onLayout sets up the opening only once and
     * setScale sends share callbacks only from then on.
     */
    private boolean mOpened;
    private Rect mImageViewRect;
    private Bitmap mBgNinePatch;
    private onImageViewStateChangeListener mListener;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public interface onImageViewStateChangeListener {
        void onImageViewShow();

        void onImageViewDismiss();

        void onShareShow();

        void onShareHide();
    }

    public PinchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the pinch result to the range [fit, fit×4]. For example, fit 2, current 7
                // and factor 1.5 give min(8, 10.5)=8.
                float scale = Math.max(mStartingScale, Math.min(mStartingScale * MAX_ZOOM, mScaleAdjust * detector.getScaleFactor()));
                float factor = scale / mScaleAdjust;
                // Keeps the point under the fingers still. With mTransX 0, focus x 100 and factor
                // 2, mTransX becomes 100−100×2=−100, and the content that was at x 100 is still
                // drawn at 100.
                mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * factor;
                mTransY = detector.getFocusY() - (detector.getFocusY() - mTransY) * factor;
                setScale(scale);
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                dismiss();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At the fitting scale drags are not consumed, and onTouchEvent lets the parent
                // intercept, so the pager can turn pages instead.
                if (mScaleAdjust == mStartingScale) {
                    return false;
                }
                mTransX -= dx;
                mTransY -= dy;
                applyMatrix();
                return true;
            }
        });
    }

    public void setisHasOpenAnim(boolean hasOpenAnim) {
        mHasOpenAnim = hasOpenAnim;
    }

    public void setisNeedAnimationOnShow(boolean needAnimation) {
        mNeedAnimationOnShow = needAnimation;
    }

    public void setImageViewRect(Rect rect) {
        mImageViewRect = rect;
    }

    /** The frame drawn around the image while it stands at its rect's size. */
    public void setImageViewBgNinePath(Bitmap bitmap) {
        mBgNinePatch = bitmap;
    }

    public void setStartingPosition(float x, float y) {
        mStartX = x;
        mStartY = y;
    }

    public void setInitalScale(float scale) {
        mInitialScale = scale;
    }

    public void setonImageViewStateChangeListener(onImageViewStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Drawable d = getDrawable();
        if (mOpened || d == null || d.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return;
        }
        mOpened = true;
        // The largest scale that shows the whole image. For example, a 540×960 image in a
        // 1080×1600 view gives min(2, 1.67)=1.67.
        mStartingScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        if (mHasOpenAnim && mNeedAnimationOnShow) {
            animateTo(mInitialScale, mStartX, mStartY, mStartingScale, getWidth() / 2f, getHeight() / 2f, false);
        } else {
            moveTo(mStartingScale, getWidth() / 2f, getHeight() / 2f);
        }
        if (mListener != null) {
            mListener.onImageViewShow();
        }
    }

    /** Shrinks the image back to its rect on the page and tells the listener it is gone. */
    public void dismiss() {
        Drawable d = getDrawable();
        // With no drawable or no page rect there is nothing to shrink back to, so the listener is
        // told at once.
        if (d == null || mImageViewRect == null) {
            notifyDismiss();
            return;
        }
        // Finds the image's current on-screen centre by mapping its intrinsic bounds through the
        // matrix, so the close animation starts from wherever the image is now, zoomed or panned.
        RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        animateTo(mScaleAdjust, bounds.centerX(), bounds.centerY(), mInitialScale, mStartX, mStartY, true);
    }

    private void notifyDismiss() {
        if (mListener != null) {
            mListener.onImageViewDismiss();
        }
    }

    private void animateTo(final float fromScale, final float fromX, final float fromY, final float toScale,
                           final float toX, final float toY, final boolean dismissAtEnd) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                // The last frame sets the target exactly instead of interpolating. This lets
                // mScaleAdjust end exactly equal to mStartingScale, which the == checks in
                // setScale, onScroll and onTouchEvent rely on.
                if (t == 1f) {
                    moveTo(toScale, toX, toY);
                } else {
                    moveTo(fromScale + (toScale - fromScale) * t, fromX + (toX - fromX) * t, fromY + (toY - fromY) * t);
                }
                // Dismissal is reported only after the shrink animation has drawn its last frame.
                if (t == 1f && dismissAtEnd) {
                    notifyDismiss();
                }
            }
        });
        animator.start();
    }

    /** Draws the image at scale, its centre at (centerX, centerY). */
    private void moveTo(float scale, float centerX, float centerY) {
        Drawable d = getDrawable();
        // Converts the centre to the top-left translation. For example, a 540-wide image at scale
        // 2 centred at x 540 gives mTransX = 540−540 = 0.
        mTransX = centerX - d.getIntrinsicWidth() * scale / 2;
        mTransY = centerY - d.getIntrinsicHeight() * scale / 2;
        setScale(scale);
    }

    private void setScale(float scale) {
        // Compares the state before and after, so the share callbacks fire only when the scale
        // crosses the fitting scale, not on every frame.
        boolean wasStarting = mScaleAdjust == mStartingScale;
        mScaleAdjust = scale;
        applyMatrix();
        boolean isStarting = mScaleAdjust == mStartingScale;
        if (mListener != null && mOpened && wasStarting != isStarting) {
            if (isStarting) {
                mListener.onShareShow();
            } else {
                mListener.onShareHide();
            }
        }
    }

    private void applyMatrix() {
        // Scale is applied about the origin first and the translation after, so mTransX and
        // mTransY are the image's top-left corner on screen.
        mMatrix.setScale(mScaleAdjust, mScaleAdjust);
        mMatrix.postTranslate(mTransX, mTransY);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Taps and drags are ignored while a pinch is in progress, so a two-finger gesture does
        // not also pan or dismiss.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Lets the pager page through the images while this one is not zoomed.
        getParent().requestDisallowInterceptTouchEvent(mScaleAdjust != mStartingScale || event.getPointerCount() > 1);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        // The frame is drawn only while the drawn scale is at or below the page scale, fitted to
        // the image's current on-screen bounds; a bitmap without a nine-patch chunk is stretched
        // over those bounds instead.
        if (mBgNinePatch != null && d != null && mScaleAdjust <= mInitialScale) {
            RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(bounds);
            if (NinePatch.isNinePatchChunk(mBgNinePatch.getNinePatchChunk())) {
                new NinePatch(mBgNinePatch, mBgNinePatch.getNinePatchChunk(), null).draw(canvas, bounds);
            } else {
                canvas.drawBitmap(mBgNinePatch, null, bounds, null);
            }
        }
        super.onDraw(canvas);
    }
}
