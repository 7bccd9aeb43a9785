/*
 * Abstract base that ties Glide's CustomViewTarget to a bitmap resource; subclasses must implement
 * its abstract onResourceReady, onLoadFailed and onResourceCleared callbacks.
 */
package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.request.target.CustomViewTarget;

/** A Glide bitmap target on one of the app's views; subclasses show the bitmap, placeholder and error. */
public abstract class BitmapCustomViewTarget7400<T extends View> extends CustomViewTarget<T, Bitmap> {

    public BitmapCustomViewTarget7400(T view) {
        super(view);
    }
}
