/*
 * Every blur goes through blur(bitmap, radius, scale). It shrinks the picture, copies it to a
 * mutable ARGB_8888 bitmap, runs boxBlur three times over rows and columns on an int pixel array,
 * and writes the pixels back. The dimming overload and blurFileWithOverlay then add a translucent
 * black fill on top. blurFileWithOverlay also decodes a file at half size and recycles that
 * decoded copy. Each call returns a new bitmap that the caller owns.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Blurs bitmaps for backgrounds (shelf, lock screen, share card, book list head): the picture is
 * scaled down, then blurred by three box-blur passes each way, which comes close to a Gaussian.
 * The source bitmap is left as it is.
 */
public final class ImageBlur {
    /** Alpha of the dark layer laid over a blurred cover so that text on it stays readable. */
    private static final int OVERLAY_ALPHA = 0x4D;

    private ImageBlur() {
    }

    /** Blurs with the given radius after scaling the picture down by {@code scale}. */
    public static Bitmap blur(Bitmap bitmap, int radius, int scale) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // A scale below 1 becomes 1, and each side is kept at least 1 px so createScaledBitmap
        // gets a valid size. For example, a 1080 by 1920 source with scale 4 becomes 270 by 480.
        scale = Math.max(1, scale);
        int w = Math.max(1, bitmap.getWidth() / scale);
        int h = Math.max(1, bitmap.getHeight() / scale);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        // copy gives a mutable ARGB_8888 bitmap, which setPixels needs. The scaled copy is
        // recycled unless it is the caller's own bitmap (createScaledBitmap can return the source
        // when the size is unchanged) or the result.
        Bitmap out = small.copy(Bitmap.Config.ARGB_8888, true);
        if (small != bitmap && small != out) {
            small.recycle();
        }
        int[] pixels = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        // The radius shrinks with the picture so the blur looks about the same at full size:
        // radius 20 at scale 4 gives 5. Any radius smaller than the scale still blurs with 1.
        int r = Math.max(1, radius / scale);
        // Three box passes approximate a Gaussian; each pass does rows, then columns.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, w, h, r, true);
            boxBlur(pixels, w, h, r, false);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** Blurs as {@link #blur(Bitmap, int, int)} and darkens the result by {@code dim} (0 to 255). */
    public static Bitmap blur(Bitmap bitmap, int radius, int dim, int scale) {
        Bitmap out = blur(bitmap, radius, scale);
        if (out != null && dim > 0) {
            // A dim above 255 is capped, and a dim of 0 or below leaves the blurred result
            // unchanged.
            new Canvas(out).drawColor(Color.argb(Math.min(255, dim), 0, 0, 0));
        }
        return out;
    }

    public static Bitmap blurBitmapWithContext(Context context, Bitmap bitmap, int radius) {
        // The context is not used; the picture is always scaled down by 4.
        return blur(bitmap, radius, 4);
    }

    /** Decodes the picture file, blurs it and lays a dark layer over it; null if it can't be read. */
    public static Bitmap blurFileWithOverlay(Context context, String path, int radius) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at half width and height, followed by a blur scale of 2, means the blur runs on
        // a quarter of each side.
        options.inSampleSize = 2;
        Bitmap source = path == null ? null : BitmapFactory.decodeFile(path, options);
        if (source == null) {
            return null;
        }
        Bitmap out = blur(source, radius, OVERLAY_ALPHA, 2);
        // The decoded source belongs only to this method, so it is recycled at once; blur has
        // already made its own copy.
        source.recycle();
        return out;
    }

    /** One box-blur pass along rows ({@code horizontal}) or columns, with a running sum. */
    private static void boxBlur(int[] pixels, int w, int h, int r, boolean horizontal) {
        // A pass works on one line at a time: a row of w pixels when horizontal, otherwise a
        // column of h pixels. The channel arrays are reused from line to line.
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int[] a = new int[length];
        int[] red = new int[length];
        int[] green = new int[length];
        int[] blue = new int[length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int c = pixels[horizontal ? line * w + i : i * w + line];
                // The unsigned shift keeps alpha in 0 to 255 even when the top bit is set.
                a[i] = c >>> 24;
                red[i] = (c >> 16) & 0xff;
                green[i] = (c >> 8) & 0xff;
                blue[i] = c & 0xff;
            }
            int sa = 0, sr = 0, sg = 0, sb = 0;
            // The window covers 2r+1 pixels. The first sum is seeded with indices -r to r,
            // clamped, so edge pixels repeat: for r 2 at i 0 the window is samples 0, 0, 0, 1, 2.
            int window = 2 * r + 1;
            for (int i = -r; i <= r; i++) {
                int k = clamp(i, length);
                sa += a[k];
                sr += red[k];
                sg += green[k];
                sb += blue[k];
            }
            for (int i = 0; i < length; i++) {
                // Each output is the window's average, written in place. The line's inputs were
                // copied out first, so overwriting never feeds back into the same line.
                pixels[horizontal ? line * w + i : i * w + line] =
                        ((sa / window) << 24) | ((sr / window) << 16) | ((sg / window) << 8) | (sb / window);
                // Slides the window by one: the oldest sample is dropped and the next is added,
                // both clamped at the ends, so each pixel costs the same work whatever r is.
                int out = clamp(i - r, length);
                int in = clamp(i + r + 1, length);
                sa += a[in] - a[out];
                sr += red[in] - red[out];
                sg += green[in] - green[out];
                sb += blue[in] - blue[out];
            }
        }
    }

    private static int clamp(int i, int length) {
        // Clamps an index to 0 through length-1, so samples past either end repeat the edge pixel.
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
