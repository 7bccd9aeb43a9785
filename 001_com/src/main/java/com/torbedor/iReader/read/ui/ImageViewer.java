/*
 * Loads a bitmap from the engine's resource stream and lays a dark full-size layer holding it over
 * the parent. It attaches a scale detector that zooms the image's matrix. While isShowing is true,
 * the reader forwards page touches through handleTouch and back keys through onKeyEvent. dismiss,
 * or a tap, removes the layer and drops the view and the detector together.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

import java.io.InputStream;

/**
 * Shows an image of the book over the page, taken from the book's resources through the layout
 * engine. Two fingers on the page zoom it (the reader hands those touches on through
 * handleTouch); a tap or the back key closes it.
 */
public class ImageViewer {
    private final Activity mActivity;
    private final ViewGroup mParent;
    private final PinchImageView.onImageViewStateChangeListener mListener;
    private FrameLayout mLayer;
    private ImageView mImageView;
    private final Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    /**
     * The reader sets this false to stop touches from reaching the zoom; a second finger going
     * down sets it true again.
     */
    private boolean mTouchEnabled = true;

    public ImageViewer(Activity activity, ViewGroup parent, Rect imageRect,
                       PinchImageView.onImageViewStateChangeListener listener) {
        mActivity = activity;
        mParent = parent;
        mListener = listener;
    }

    /**
     * Opens the image at path. singleTapUp and the last flag say how the image was asked for; the
     * viewer shows it the same way for both.
     */
    public void show(LayoutCore core, String path, String title, boolean singleTapUp, boolean flag) {
        Bitmap bitmap = loadBitmap(core, path);
        // Nothing is built when the image cannot be loaded, so isShowing stays as it was.
        if (bitmap == null || mActivity == null || mParent == null) {
            return;
        }
        mLayer = new FrameLayout(mActivity);
        mLayer.setBackgroundColor(0xE0000000);
        mImageView = new ImageView(mActivity);
        // The image starts fitted and centred; matrix mode begins only once a pinch starts.
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setImageBitmap(bitmap);
        mLayer.addView(mImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mParent.addView(mLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mScaleDetector = new ScaleGestureDetector(mActivity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // On the first scale step the fitted matrix is copied before switching to MATRIX,
                // so zooming starts from the picture as shown rather than from its unscaled size.
                if (mImageView.getScaleType() != ImageView.ScaleType.MATRIX) {
                    mMatrix.set(mImageView.getImageMatrix());
                    mImageView.setScaleType(ImageView.ScaleType.MATRIX);
                }
                // Scales about the fingers' focus: a factor of 1.1 at focus (500, 800) grows the
                // image by 10 percent while the pixel under that point stays put.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                mImageView.setImageMatrix(mMatrix);
                return true;
            }
        });
        if (mListener != null) {
            mListener.onImageViewShow();
        }
    }

    private Bitmap loadBitmap(LayoutCore core, String path) {
        if (core == null || path == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = core.createResStream(path);
            // A missing stream gives null, and a stream that holds no decodable image also decodes
            // to null.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Any failure in opening or decoding is logged and turned into null; the stream is
            // closed in every case.
            LOG.e(e);
            return null;
        } finally {
            FILE.close(in);
        }
    }

    public boolean isShowing() {
        return mLayer != null;
    }

    public boolean isZooming() {
        return mScaleDetector != null && mScaleDetector.isInProgress();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * Takes a touch of the page while the image shows; returns whether it was used.
     */
    public boolean handleTouch(View view, MotionEvent event) {
        if (mLayer == null || mScaleDetector == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            mTouchEnabled = true;
        }
        // When touches are off, the detector never sees the event, so a pinch in progress gets no
        // more steps.
        return mTouchEnabled && mScaleDetector.onTouchEvent(event);
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // While the image shows, both the down and the up of a back press are taken, and the image
        // closes on the up or on a null event.
        if (mLayer != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
        return false;
    }

    public void dismiss() {
        if (mLayer == null) {
            return;
        }
        mParent.removeView(mLayer);
        mLayer = null;
        mImageView = null;
        // Dropping the detector makes handleTouch and isZooming report false until the next show.
        mScaleDetector = null;
        if (mListener != null) {
            mListener.onImageViewDismiss();
        }
    }
}
