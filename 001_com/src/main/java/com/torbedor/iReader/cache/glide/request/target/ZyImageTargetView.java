/*
 * Abstract View base whose subclasses receive a loaded bitmap, together with its url and an
 * immediacy flag, through setImageBitmap.
 */
package com.torbedor.iReader.cache.glide.request.target;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/** A view that takes a loaded bitmap itself (isImmediate: it came at once, from memory). */
public abstract class ZyImageTargetView extends View {

    public ZyImageTargetView(Context context) {
        super(context);
    }

    public abstract void setImageBitmap(Bitmap bitmap, String url, boolean isImmediate);
}
