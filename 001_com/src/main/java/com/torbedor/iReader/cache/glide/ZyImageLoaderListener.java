/*
 * Bitmap-level counterpart of GlideLoadListener; onError also passes a Drawable along with the
 * exception and URL.
 */
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/** Told when an image has loaded (isImmediate: it came at once, from memory) or has failed. */
public interface ZyImageLoaderListener {
    void onResponse(Bitmap bitmap, String url, boolean isImmediate);

    void onError(Exception e, String url, Drawable errorDrawable);
}
