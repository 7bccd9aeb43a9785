/*
 * A single callback that carries the screen rectangle of the active in-page ad image.
 */
package com.torbedor.iReader.read.ui;

import android.graphics.RectF;

/**
 * Told by the highlighter where the active in-page ad image stands on the screen.
 */
public interface BookBrowserCallback {
    void onImageRectChanged(RectF rect);
}
