/*
 * Keeps one Matrix as the image transform. setInitalScale sets the starting and smallest scale,
 * and setStartingPosition centres the drawable at that scale. After that, one-finger drags move
 * the picture and pinches resize it around the fingers' focus. scale tracks the total scale
 * applied so that pinches can stop at minScale. Touch handling stays off until both a drawable and
 * a border rect are set, and captureBitmap renders whatever the view shows at that moment.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The photo of the avatar editor: dragged and pinched under the crop frame. It never shrinks below
 * the initial scale, which makes the photo cover the frame.
 */
public class UploadIconImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Lower bound for scale; it stays 1 until setInitalScale is called.
     */
    private float minScale = 1f;
    private float scale = 1f;
    private Rect borderRect;
    private float lastX;
    private float lastY;

    public UploadIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so scale never drops below minScale. With scale 2, minScale 1.5
                // and a pinch factor of 0.5, factor becomes max(0.75, 0.5) = 0.75 and scale ends
                // at 1.5. Growing has no bound.
                float factor = Math.max(minScale / scale, detector.getScaleFactor());
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    /**
     * Call this before setStartingPosition, which reads scale. It also resets scale, which
     * discards any pinch done so far.
     */
    public void setInitalScale(float initialScale) {
        minScale = initialScale;
        scale = initialScale;
    }

    public void setBorderRect(Rect rect) {
        borderRect = rect;
    }

    /** Shows the photo at the initial scale with its centre on (centerX, centerY). */
    public void setStartingPosition(float centerX, float centerY) {
        if (getDrawable() == null) {
            return;
        }
        // Rebuilds the matrix from scratch: it scales about the origin, then shifts so the scaled
        // drawable's centre lands on the given point. For example, a 400 px wide drawable at scale
        // 2 centred on x 540 starts at 540 - 400 = 140.
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(centerX - getDrawable().getIntrinsicWidth() * scale / 2,
                centerY - getDrawable().getIntrinsicHeight() * scale / 2);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null || borderRect == null) {
            return super.onTouchEvent(event);
        }
        // The detector sees every event first, so a pinch in progress suppresses the drag in
        // ACTION_MOVE.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // The last point is updated during a pinch too, so a drag that resumes afterwards
                // starts from the finger's current place without a jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the reference point moves to the other finger
                // (index 1 if the lifted one was index 0, else 0), so the next move of the
                // remaining finger does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture's MOVE and UP events coming to this
        // view.
        return true;
    }

    /** What the view shows now, as a bitmap of its size; null before it is laid out. */
    public Bitmap captureBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        // Each call makes a new bitmap at the view's size, not the drawable's, and the caller owns
        // it.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
