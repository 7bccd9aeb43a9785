/*
 * Lazily creates one shared loader, reached only through getInstance.
 */
package com.torbedor.iReader.cache.glide;

/** The app's one image loader (Glide underneath). */
public class ZyImageLoader extends GlideImageLoader {
    private static volatile ZyImageLoader instance;

    private ZyImageLoader() {
    }

    public static ZyImageLoader getInstance() {
        // Double-checked locking: volatile makes the built instance visible across threads, and
        // the inner check stops racing callers from creating two.
        if (instance == null) {
            synchronized (ZyImageLoader.class) {
                if (instance == null) {
                    instance = new ZyImageLoader();
                }
            }
        }
        return instance;
    }
}
