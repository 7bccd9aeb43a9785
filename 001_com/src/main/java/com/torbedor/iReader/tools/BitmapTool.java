/*
 * Forwards to BitmapUtil2, so null also counts as recycled.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;

/**
 * 位图判空
 */
public class BitmapTool {

    public static boolean isRecycled(Bitmap bitmap) {
        return BitmapUtil2.isRecycled(bitmap);
    }
}
