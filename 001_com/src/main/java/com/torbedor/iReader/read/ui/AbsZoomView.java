/*
 * Abstract ImageView base for zoomable views that also implements Runnable; subclasses decide
 * which URLs they handle and how each one is rewritten, and they may notify the ZoomListener
 * stored here.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;

import com.android.internal.util.Predicate;

public abstract class AbsZoomView extends ImageView implements Runnable {

    public static final byte MODE_NONE = 0;
    public static final byte MODE_ZOOM = 2;

    /**
     * Null until setListener_Zoom is called; it is protected so subclasses can notify it.
     */
    protected ZoomListener zoomListener;

    public void setListener_Zoom(ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    public static AbsZoomView create(Context context, Point point) {
        return null;
    }

    public abstract boolean shouldHandleUrl(String url);

    public abstract String resolveUrl(String url);

    public AbsZoomView(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

}
