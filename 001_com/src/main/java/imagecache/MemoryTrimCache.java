/*
 * Shrinks the loader's LRU bitmap cache when the system reports memory pressure.
 */
package imagecache;

import android.content.ComponentCallbacks2;

import com.torbedor.iReader.cache.BaseImageLoader;

/** An image loader that also empties its memory cache when the system asks for memory back. */
public class MemoryTrimCache extends BaseImageLoader implements ComponentCallbacks2 {

    public MemoryTrimCache(LruBitmapCache cache) {
        super(cache);
    }

    @Override
    public void onTrimMemory(int level) {
        if (level >= TRIM_MEMORY_RUNNING_LOW && engine instanceof LruBitmapCache) {
            LruBitmapCache lru = (LruBitmapCache) engine;
            // From TRIM_MEMORY_RUNNING_LOW up to just below TRIM_MEMORY_BACKGROUND (for example
            // UI_HIDDEN) the cache is cut to half its max size; BACKGROUND and above empty it;
            // lower levels are ignored.
            lru.trimToSize(level >= TRIM_MEMORY_BACKGROUND ? 0 : lru.maxSize() / 2);
        }
    }
}
