/*
 * A null-or-recycled check that forwards to BitmapUtil2.isRecycled.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;

/**
 * 位图判空
 */
public class BitmapHelper {

    public static boolean isInvalid(Bitmap bitmap) {
        return BitmapUtil2.isRecycled(bitmap);
    }
}
