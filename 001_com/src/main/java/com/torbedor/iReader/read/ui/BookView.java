/*
 * GLSurfaceView with a translucent RGBA surface and a 16-bit depth buffer that reports surface
 * creation, change and destruction to an optional surfaceListener. A caller can swap the holder
 * callback for its own, or call setSurfaceCallback(null) to put this view back. Only in that
 * default-callback mode does surfaceChanged block on an internal lock, for up to 2 seconds or
 * until wakeWaiters is called. The JNIGLRender methods here do nothing, and
 * gatherTransparentRegion always reports true.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Region;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.ui.JNIGLRender;
import com.torbedor.iReader.tools.LOG;

public class BookView extends GLSurfaceView implements JNIGLRender {
    private surfaceListener surfaceListener;
    private SurfaceHolder.Callback surfaceCallback;
    private SurfaceHolder surfaceHolder;
    /**
     * False until setSurfaceCallback(null) is called, so the wait in surfaceChanged is off by
     * default.
     */
    private boolean usingDefaultCallback;
    /**
     * Set by surfaceCreated and cleared by the first surfaceChanged that waits, so the wait
     * happens at most once per created surface.
     */
    private boolean surfaceReady;
    private Object lock = new Object();
    private boolean rendererSet;

    public interface surfaceListener {
         void onSurfaceCreated();

         void onSurfaceChanged(SurfaceHolder holder, int f, int w, int h);

         void onSurfaceDestroyed();
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }


    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public BookView(Context context) {
        super(context);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setSurfaceCallback(SurfaceHolder.Callback cb) {
        if (cb != null) {
            usingDefaultCallback = false;
            surfaceCallback = cb;
            // A custom callback replaces this view in the holder, so the holder no longer calls
            // the surface overrides below.
            getHolder().removeCallback(this);
            getHolder().addCallback(surfaceCallback);
        } else {
            usingDefaultCallback = true;
            if (surfaceCallback != null) getHolder().removeCallback(surfaceCallback);
            getHolder().addCallback(this);
        }
    }

    public void setSurfaceListener(surfaceListener l) {
        surfaceListener = l;
    }

    /**
     * 调用该方法设置renderMode为GLSurfaceView.RENDERMODE_WHEN_DIRTY.
     */
    public void initRenderer(Renderer r) {
        // GLSurfaceView accepts setRenderer only once, so later calls are ignored.
        if (!rendererSet) {
            this.setRenderer(r);
            this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            rendererSet = true;
        }
    }

    public boolean isRendererSet() {
        return rendererSet;
    }

    private void init() {
        surfaceHolder = getHolder();
        // Runs from both constructors, before any initRenderer call, because GLSurfaceView
        // requires the config chooser to be set before setRenderer.
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        if (surfaceHolder != null) {
            surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Errors from GLSurfaceView's own setup are logged, so surfaceReady and the listener are
        // still updated.
        try {
            super.surfaceCreated(holder);
        } catch (Throwable t) {
            LOG.e(t);
        }
        surfaceReady = true;
        if (surfaceListener != null) {
            surfaceListener.onSurfaceCreated();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The listener hears of the destruction before GLSurfaceView is told to release the
        // surface.
        if (surfaceListener != null) {
            surfaceListener.onSurfaceDestroyed();
        }
        super.surfaceDestroyed(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (surfaceListener != null) {
            surfaceListener.onSurfaceChanged(holder, format, width, height);
        }
        super.surfaceChanged(holder, format, width, height);
        if (usingDefaultCallback) {
            if (surfaceReady) {
                surfaceReady = false;
                synchronized (lock) {
                    try {
                        // Blocks the thread that delivers the surface change for at most 2000 ms;
                        // wakeWaiters releases it sooner. An interrupt is only logged.
                        lock.wait(2000);
                    } catch (InterruptedException e) {
                        LOG.e(e);
                    }
                }
            }
        }
    }

    public void wakeWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void clrShap() {

    }

    @Override
    public void addRectF(RectF rect) {
    }

    @Override
    public void delRectF(RectF rect) {

    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        return true;
    }

}
