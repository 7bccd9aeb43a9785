/*
 * Glide target that forwards each loaded bitmap to a ZyImageTargetView and flags whether it
 * arrived without a load having started.
 */
package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Hands Glide's bitmap to a ZyImageTargetView. Glide starts a load (onLoadStarted) only when the
 * memory cache missed; a hit arrives before that, so it is the immediate one. Glide tells a target no
 * URL, so none is passed.
 */
public class BitmapCustomViewTarget790Compat extends SimpleTarget<Bitmap> {
    private final ZyImageTargetView view;
    /**
     * Stays false for a memory-cache hit; nothing here resets it, so a reused target reports every
     * later bitmap as not immediate.
     */
    private boolean started;

    public BitmapCustomViewTarget790Compat(ZyImageTargetView view) {
        this.view = view;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        started = true;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        view.setImageBitmap(resource, null, !started);
    }
}
