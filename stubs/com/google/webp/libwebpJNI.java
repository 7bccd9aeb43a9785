// Stand-in for the WebP JNI decoder (libwebp), which no registry serves: decodes through the
// platform's own WebP support (BitmapFactory).
package com.google.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class libwebpJNI {

    /** Fills width[0] and height[0]; 0 when the data is not decodable. */
    public static int webPGetInfo(byte[] data, long length, int[] width, int[] height) {
        // BitmapFactory also reads PNG, JPEG and other formats, so this returns 1 for data that
        // libwebp's WebPGetInfo rejects with 0.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, (int) length, options);
        width[0] = Math.max(options.outWidth, 0);
        height[0] = Math.max(options.outHeight, 0);
        return width[0] > 0 && height[0] > 0 ? 1 : 0;
    }

    /** Draws the decoded image into bitmap; false when it cannot be decoded. */
    public static boolean webPDecodeRGB565ToBitmap(byte[] data, long length, int[] width, int[] height, Bitmap bitmap) {
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, (int) length);
        if (decoded == null || bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return false;
        }
        new Canvas(bitmap).drawBitmap(decoded, 0, 0, null);
        decoded.recycle();
        return true;
    }

    /** The decoded pixels as ARGB ints; null when the data cannot be decoded. */
    public static int[] webPDecodeRGBA(byte[] data, long length, int[] width, int[] height) {
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, (int) length);
        if (decoded == null) {
            return null;
        }
        width[0] = decoded.getWidth();
        height[0] = decoded.getHeight();
        int[] pixels = new int[width[0] * height[0]];
        decoded.getPixels(pixels, 0, width[0], 0, 0, width[0], height[0]);
        decoded.recycle();
        return pixels;
    }
}
