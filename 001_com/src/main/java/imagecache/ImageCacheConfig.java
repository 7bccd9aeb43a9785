/*
 * Works out the memory cache size in bytes once, when build runs, from the app's per-process
 * memory class; the config then holds only that number.
 */
package imagecache;

import android.app.ActivityManager;
import android.content.Context;

/** The size of the image memory cache: an eighth of the memory the app may use. */
public class ImageCacheConfig {
    private final int memoryCacheSize;

    private ImageCacheConfig(int memoryCacheSize) {
        this.memoryCacheSize = memoryCacheSize;
    }

    public int getMemoryCacheSize() {
        return memoryCacheSize;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ImageCacheConfig build() {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // With no ActivityManager it falls back to 16 MB, giving 16 * 1024 * 1024 / 8 =
            // 2097152 bytes; a 256 MB class gives 33554432.
            int memoryClassMb = am != null ? am.getMemoryClass() : 16;
            return new ImageCacheConfig(memoryClassMb * 1024 * 1024 / 8);
        }
    }
}
