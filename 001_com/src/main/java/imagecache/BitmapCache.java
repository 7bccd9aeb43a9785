/*
 * Keyed store of decoded bitmaps that image loaders read, fill and empty.
 */
package imagecache;

import android.graphics.Bitmap;

/** A memory cache of decoded bitmaps by key. */
public interface BitmapCache {
    Bitmap getBitmap(String key);

    void putBitmap(String key, Bitmap bitmap);

    void clear();
}
