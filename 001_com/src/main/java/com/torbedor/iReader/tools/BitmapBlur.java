/*
 * Blurs a bitmap by first shrinking it and then running a two-pass box blur on its pixel array: a
 * horizontal pass and then a vertical pass over that result, which together average a square of
 * side 2r+1.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;

/**
 * 模糊: 先按 scale 缩小, 再做 radius 的盒式模糊 (横竖各一遍)
 */
public class BitmapBlur {

    public static Bitmap blur(Bitmap src, int radius, int scale) {
        if (BitmapUtil2.isRecycled(src)) return src;
        // The radius is divided by the same scale so the blur looks similar at full size; e.g.
        // radius 20 with scale 4 gives r 5 on a quarter-size image, and r is never below 1.
        int s = Math.max(1, scale);
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, src.getWidth() / s), Math.max(1, src.getHeight() / s), true);
        // copy gives the mutable bitmap that setPixels needs; the result stays at the reduced size
        // and is not scaled back up.
        Bitmap bitmap = small.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int r = Math.max(1, radius / s);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boxBlur(pixels, w, h, r, true);
        boxBlur(pixels, w, h, r, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] pixels, int w, int h, int r, boolean horizontal) {
        int[] out = new int[pixels.length];
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n shrinks there and the average covers
                // real pixels only; e.g. i 0 with r 2 averages k 0..2, so n is 3.
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int p = pixels[horizontal ? line * w + k : k * w + line];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        // A separate output buffer keeps every average reading only the pass's unblurred inputs.
        System.arraycopy(out, 0, pixels, 0, pixels.length);
    }
}
