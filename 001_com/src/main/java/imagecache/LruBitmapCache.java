/*
 * Adapts Android's LruCache to BitmapCache, weighing each bitmap by its byte count so eviction
 * keeps the total under the byte limit.
 */
package imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** A BitmapCache that keeps the most recently used bitmaps up to a size in bytes. */
public class LruBitmapCache extends LruCache<String, Bitmap> implements BitmapCache {

    public LruBitmapCache(int maxBytes) {
        // LruCache rejects a max size of zero or less, so a zero or negative byte budget becomes
        // 1.
        super(Math.max(1, maxBytes));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String key) {
        // A null key returns null here, since LruCache.get throws on null.
        return key == null ? null : get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        // A null key or bitmap is skipped rather than reaching LruCache.put, which throws on null.
        if (key != null && bitmap != null) {
            put(key, bitmap);
        }
    }

    @Override
    public void clear() {
        evictAll();
    }
}
