/*
 * Decodes an image file at a power-of-two sample size chosen from its bounds, so the result stays
 * at least the requested size in both dimensions while using less memory.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 按目标尺寸采样解码图片文件
 */
public class BitmapDecoder {

    public static Bitmap decode(String path, BitmapFactory.Options options) {
        return BitmapUtil2.decodeFile(path, options);
    }

    public Bitmap decodeFile(String path, Bitmap.Config config, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // A width or height of 0 or less keeps sample 1; e.g. 4000x3000 for 1000x700 tries
        // 2000x1500, then 1000x750, then fails at 500, so sample is 4.
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        return BitmapUtil2.decodeFile(path, options);
    }
}
