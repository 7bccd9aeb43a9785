/*
 * Forwards to BitmapUtil2.isRecycled, so null counts as invalid.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;

/**
 * 位图判空
 */
public class BitmapValidator {

    public static boolean isInvalid(Bitmap bitmap) {
        return BitmapUtil2.isRecycled(bitmap);
    }
}
