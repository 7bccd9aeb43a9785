/*
 * Pools bitmaps by exact width, height and config: obtain pops one for that key or allocates a new
 * one, and release pushes one back as a soft reference. Each key keeps at most two bitmaps and the
 * LRU cache at most three keys. A key's list is recycled when the cache evicts it or when clear
 * empties the cache. The canvas, int buffer and cache are static, so every caller shares them.
 */
package com.torbedor.iReader.handwrite.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class BitmapPool {
    private static final int MAX_PER_KEY = 2;

    private static int[] intBuffer;
    private static Canvas canvas;
    /**
     * The limit counts entries, because LruCache's default size per entry is 1. Each get in obtain
     * or release makes that key the most recent.
     */
    private static BitmapLruCache cache = new BitmapLruCache(3);

    public static Bitmap obtain(int w, int h, Bitmap.Config config, boolean clearBg) {
        if (w == 0 || h == 0) throw new IllegalArgumentException("params error");
        if (canvas == null) {
            canvas = new Canvas();
        }
        Bitmap ret = null;
        final String key = buildKey(w, h, config);
        final Object obj = cache.get(key);
        if (obj instanceof LinkedList) {
            LinkedList<SoftReference<Bitmap>> list = (LinkedList<SoftReference<Bitmap>>) obj;
            // Popping the reference hands the bitmap to the caller, so a later eviction of this
            // key will not recycle a bitmap that is in use.
            final SoftReference<Bitmap> ref = list.isEmpty() ? null : list.removeFirst();
            ret = ref == null ? null : ref.get();
        }
        // A cleared soft reference, or a bitmap recycled elsewhere, falls back to a new
        // allocation. clearBg only matters for reused bitmaps, which may still hold old pixels.
        if (ret == null || ret.isRecycled()) {
            ret = Bitmap.createBitmap(w, h, config);
        } else if (clearBg) {
            canvas.setBitmap(ret);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        return ret;
    }

    public static void release(Bitmap bmp) {
        if (bmp == null || bmp.isRecycled()) return;
        final String key = buildKey(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        LinkedList<SoftReference<Bitmap>> list = (LinkedList<SoftReference<Bitmap>>) cache.get(key);
        if (list == null) {
            list = new LinkedList<>();
            cache.put(key, list);
        }
        // Past two bitmaps per key, a released bitmap is neither pooled nor recycled here.
        if (list.size() >= MAX_PER_KEY) {
            return;
        }
        list.addLast(new SoftReference<>(bmp));
    }

    public static void clear() {
        cache.evictAll();
        intBuffer = null;
        canvas = null;
    }

    public static int[] getIntBuffer(int length) {
        // A new array is made only when the length differs; otherwise the same array is returned
        // with its old contents.
        if (intBuffer == null || intBuffer.length != length) {
            intBuffer = new int[length];
        }
        return intBuffer;
    }

    private static String buildKey(int w, int h, Bitmap.Config config) {
        return w + "-" + h + "-" + config.name();
    }

    static class BitmapLruCache extends LruCache {

        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            recycleBitmaps(evicted, (String) key,
                    (LinkedList<SoftReference<Bitmap>>) oldValue,
                    (LinkedList<SoftReference<Bitmap>>) newValue);
        }

        protected void recycleBitmaps(boolean evicted, String key,
                                      LinkedList<SoftReference<Bitmap>> oldValue,
                                      LinkedList<SoftReference<Bitmap>> newValue) {
            // Every still-live bitmap in the removed list is recycled whatever the evicted flag
            // says, and then the list is emptied.
            if (oldValue != null) {
                for (int i = 0, len = oldValue.size(); i < len; i++) {
                    SoftReference<Bitmap> bRef = oldValue.get(i);
                    Bitmap bmp = bRef == null ? null : bRef.get();
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
                oldValue.clear();
            }
        }
    }
}
