/*
 * Decodes bitmaps from files, streams or byte arrays, optionally bounded to a requested size. The
 * bounded path first reads only the image bounds. computeTargetSize then fits the request to the
 * image's aspect ratio, and computeSampleSize picks a power-of-two sample size to cut decode
 * memory. Any result still larger than the target is scaled down. Out-of-memory errors give null
 * instead of propagating.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.internal.util.Predicate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {

    public BitmapDecoder() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 读取指定尺寸的bitmap，读取后关闭输入流
     *
     * @param is
     * @param config
     * @param suggestedWidth
     * @param suggestedHeight
     * @return
     */
    Bitmap decodeStream(InputStream is, Bitmap.Config config, int suggestedWidth,
                        int suggestedHeight) {
        Bitmap bit = null;
        try {
            // is.available() is passed to CacheUtils.readFully as the length. Any exception or
            // out-of-memory error leaves the result null, and the stream is closed either way.
            byte[] bytes = CacheUtils.readFully(is, is.available());
            bit = decodeByteArray(bytes, config, suggestedWidth,
                    suggestedHeight);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // A failure while closing returns null even if a bitmap was already decoded.
                    return null;
                }
            }
        }
        return bit;
    }

    /**
     * 读文件缓存 精确到width&&height,超出部分会被按比例压缩至给定的width&&height
     *
     * @param mPath
     * @param config
     * @param width
     * @param height
     * @return
     */
    public Bitmap decodeFile(String mPath, Bitmap.Config config, int width, int height) {
        try {
            // Null, empty or missing paths give null before any decode work.
            if (mPath == null || mPath.equals("")) {
                return null;
            } else if (!new File(mPath).exists()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = null;
            // The image is bounded only when both sizes are nonzero; otherwise it is decoded at
            // full size. The config is applied only on that full-size path.
            if (width != 0 && height != 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mPath, options);
                int realWidth = options.outWidth;
                int realHeight = options.outHeight;
                // The request is fitted to the image's ratio. For example, 100x100 asked for a
                // 400x200 image gives a target of 100x50 and a sample size of 4.
                int targetWidth = computeTargetSize(width, height, realWidth, realHeight);
                int targetHeight = computeTargetSize(height, width, realHeight, realWidth);
                options.inJustDecodeBounds = false;
                options.inSampleSize = computeSampleSize(realWidth, realHeight, targetWidth, targetHeight);
                bitmap = BitmapFactory.decodeFile(mPath, options);
                // A target of zero keeps the requested size instead. This can happen when the
                // ratio division truncates to zero.
                if (targetWidth != 0) {
                    width = targetWidth;
                }
                if (targetHeight != 0) {
                    height = targetHeight;
                }
                // Sampling only divides by powers of two, so the result can still exceed the
                // target. It is then scaled to exactly the target, and the larger bitmap is
                // recycled.
                if (bitmap != null && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
                    Bitmap temp = bitmap;
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    temp.recycle();
                }
                return bitmap;
            } else {
                options.inPreferredConfig = config;
                bitmap = BitmapFactory.decodeFile(mPath, options);
                return bitmap;
            }
        } catch (OutOfMemoryError e) {
        } catch (Throwable e) {
            // Other throwables are rethrown unchanged. Only OutOfMemoryError falls through to
            // return null.
            throw e;
        }
        return null;
    }

    /**
     * Runs the same steps as decodeFile on an in-memory buffer. A zero in either size decodes at
     * full size in the given config.
     */
    public Bitmap decodeByteArray(byte[] bytes, Bitmap.Config config, int suggestedWidth, int suggestedHeight) {
        Bitmap bitmap;
        Bitmap scaled;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            if (suggestedWidth == 0 || suggestedHeight == 0) {
                options.inPreferredConfig = config;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int realWidth = options.outWidth;
            int realHeight = options.outHeight;
            int targetWidth = computeTargetSize(suggestedWidth, suggestedHeight, realWidth, realHeight);
            int targetHeight = computeTargetSize(suggestedHeight, suggestedWidth, realHeight, realWidth);
            options.inJustDecodeBounds = false;
            options.inSampleSize = computeSampleSize(realWidth, realHeight, targetWidth, targetHeight);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (targetWidth != 0) {
                suggestedWidth = targetWidth;
            }
            if (targetHeight != 0) {
                suggestedHeight = targetHeight;
            }
            // A null bitmap, or one already within both bounds, is returned as is, so no scaled
            // copy is made.
            if (bitmap == null || bitmap.getWidth() <= suggestedWidth && bitmap.getHeight() <= suggestedHeight) {
                return bitmap;
            }
            scaled = Bitmap.createScaledBitmap(bitmap, suggestedWidth, suggestedHeight, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
        try {
            // The source is recycled only after the scaled copy exists, so the caller gets just
            // the scaled bitmap.
            bitmap.recycle();
        } catch (OutOfMemoryError e) {
        }
        return scaled;
    }

    /**
     * Returns the largest power of two not above the smaller of the width and height ratios, and
     * at least 1, so the sampled image stays at or above the target on both axes. For example,
     * 1000x600 down to 200x200 gives ratios 5 and 3, so the minimum is 3 and the sample size is 2.
     */
    private int computeSampleSize(int realWidth, int realHeight, int width, int height) {
        double scaleW = (double) realWidth / width;
        double scaleH = (double) realHeight / height;

        double scale = Math.min(scaleW, scaleH);

        float n = 1.0f;
        while (n * 2 <= scale) {
            n *= 2;
        }
        return (int) n;
    }

    /**
     * 按原图宽高比计算目标宽，宽高都为0时返回原图宽
     *
     * @param width      宽
     * @param height     高
     * @param realWidth  原图宽
     * @param realHeight 原图高
     * @return
     */
    private static int computeTargetSize(int width, int height, int realWidth, int realHeight) {
        if (width == 0 && height == 0) {
            return realWidth;
        } else if (width == 0) {
            // With only the width missing, the real width is scaled by height/realHeight to keep
            // the ratio.
            return (int) (realWidth * ((double) height / realHeight));
        } else if (height == 0) {
            return width;
        } else {
            // The ratio is height over width. For 100x100 on a 400x200 image, 100 * 0.5 = 50 fits,
            // so width 100 is kept. The swapped call gives 100 * 2 = 200 > 100, so it returns 100
            // / 2 = 50.
            double scaleProduct = (double) realHeight / realWidth;
            if (width * scaleProduct > (double) height) {
                return (int) ((double) height / scaleProduct);
            }
        }
        return width;
    }
}
