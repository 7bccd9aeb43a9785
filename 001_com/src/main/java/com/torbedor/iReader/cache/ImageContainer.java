/*
 * Holds one image request's URL, keys and listener, and later its bitmap; cancelRequest drops the
 * listener so a request whose view has moved on reports to no one.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

/**
 * One image request and, once loaded, its bitmap. mCacheKey is the key the caller gave; mTaskCacheKey
 * adds the requested size.
 */
public class ImageContainer {
    public Bitmap mBitmap;
    public String mCacheKey;
    public String mTaskCacheKey;
    private final String mRequestUrl;
    private ImageListener mListener;

    public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, String taskCacheKey,
            ImageListener listener) {
        // The bitmap may be null at construction, as in the empty container sent first.
        mBitmap = bitmap;
        mRequestUrl = requestUrl;
        mCacheKey = cacheKey;
        mTaskCacheKey = taskCacheKey;
        mListener = listener;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }

    /** The container no longer reports to its listener. */
    public void cancelRequest() {
        mListener = null;
    }
}
