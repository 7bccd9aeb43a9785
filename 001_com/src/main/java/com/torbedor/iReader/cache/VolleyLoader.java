/*
 * Shared image-loading front end over a BaseImageLoader. It builds the loader once with an
 * optional LRU memory cache, then routes each get overload to the loader's resource, asset, file
 * or network method. Network gets bound to a View keep their ImageContainer as a tag keyed by the
 * view id. A repeat request with the same key and size is then answered from that container, and a
 * changed one cancels the old request. Skin names are appended to resource cache keys. onAppExit
 * unregisters the memory callbacks that init registered.
 */
package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import imagecache.ImageCacheConfig;
import imagecache.LruBitmapCache;
import imagecache.MemoryTrimCache;

public class VolleyLoader {

    public static final String CACHE_LRU = "lru";
    public static final String CACHE_SOFT = "soft";
    private static VolleyLoader instance;
    /**
     * Assigned only by init, guarded so it is set at most once. Every lookup and request goes
     * through it.
     */
    private BaseImageLoader imageLoader;
    private String cacheDir;
    /**
     * Current skin set by switchSkinName. null is read as no skin.
     */
    private String skinName;

    public static final String SUFFIX = "/assets/";
    public static final String SUFFIX_RAW = "/res/raw/";

    private VolleyLoader() {
        init(PATH.getCacheDir(), CACHE_LRU);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Created lazily on first use. The constructor runs init with the app cache directory and LRU
     * caching.
     */
    public static VolleyLoader getInstance() {
        if (instance == null) {
            synchronized (VolleyLoader.class) {
                instance = new VolleyLoader();
            }
            return instance;
        }
        return instance;
    }

    /**
     * Synchronized with switchSkinName so that readers see the last skin set. A null skin is
     * returned as an empty string.
     */
    protected synchronized String getCurrSkinName() {
        return skinName == null ? "" : skinName;
    }

    /**
     * Takes effect only once. Because the constructor calls it first, a later call with another
     * directory or cache type returns without changing anything.
     */
    public final void init(String cacheDir, String locType) {
        if (imageLoader != null) {
            return;
        }

        this.cacheDir = cacheDir;

        LruBitmapCache lruCache = null;
        // Only "lru", in any case, gets an LRU memory cache sized by ImageCacheConfig. Other
        // values and null leave the loader without a memory cache.
        if (locType != null) {
            if (locType.equalsIgnoreCase(CACHE_LRU)) {
                ImageCacheConfig imageCacheConfig = new ImageCacheConfig.Builder(APP.getAppContext()).build();
                lruCache = new LruBitmapCache(imageCacheConfig.getMemoryCacheSize());
            } else {
                lruCache = null;
            }
        }

        // From API 14, the loader is a MemoryTrimCache registered for component callbacks so
        // low-memory signals can trim it. onAppExit must undo this registration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            imageLoader = new MemoryTrimCache(lruCache);
            APP.getAppContext().registerComponentCallbacks(imageLoader); //注册回调，内存不足时清理
        } else {
            imageLoader = new BaseImageLoader(lruCache);
        }
    }

    /**
     * Null or empty keys count as not cached, without asking the loader.
     */
    public boolean isCached(String key) {
        return (key != null && !key.equals("")) ? imageLoader.shouldCache(key) : false;
    }

    public synchronized void switchSkinName(String skinName) {
        this.skinName = skinName;
    }

    public Bitmap getCachedBitmap(String key, int width, int height) {
        if (imageLoader == null) {
            return null;
        }
        return imageLoader.lookupCachedBitmapSized(key, width, height);
    }

    public Bitmap getCachedBitmap(String key) {
        return imageLoader.lookupCachedBitmap(key);
    }

    /**
     * 添加图片到内存缓存
     *
     * @param key
     * @param bit
     */
    public void addCache(String key, Bitmap bit) {
        if (CacheUtils.isEmptyString(key) || (imageLoader == null)) {
            return;
        }
        imageLoader.cacheBitmap(key, bit);
    }

    /**
     * 从系统资源id获取
     *
     * @param context
     * @param bitmapId
     * @return
     */
    public Bitmap get(Context context, int bitmapId) {
        if (bitmapId == 0 || imageLoader == null) {
            return null;
        }
        // Without a skin, the plain resource load is used. With a skin, the cache key is the id
        // followed by the skin name, so id 42 under skin "night" gives "42night" and each skin is
        // cached apart.
        if (CacheUtils.isEmptyString(getCurrSkinName()))
            return imageLoader.loadResourceBitmap(context, bitmapId);
        else {
            StringBuilder builder = new StringBuilder();
            builder.append(bitmapId);
            builder.append(skinName);
            return imageLoader.loadResourceWithKey(context, bitmapId, builder.toString());
        }

    }

    /**
     * 从系统资源id获取
     *
     * @param context
     * @param bitmapId
     * @param currSkinName
     * @return
     */
    public Bitmap get(Context context, int bitmapId, String currSkinName) {
        if (imageLoader == null) {
            return null;
        }
        if (bitmapId == 0) {
            return null;
        }

        if (CacheUtils.isEmptyString(currSkinName)) {
            return imageLoader.loadResourceBitmap(context, bitmapId);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(bitmapId);
            builder.append(currSkinName);
            return imageLoader.loadResourceWithKey(context, bitmapId, builder.toString());
        }

    }

    /**
     * 同步获取bitmap
     *
     * @param context
     * @param path
     * @return
     */
    public Bitmap get(Context context, String path) {
        if (CacheUtils.isEmptyString(path) || (imageLoader == null)) {
            return null;
        }
        return imageLoader.loadAssetOrRawBitmap(context, path);
    }

    public Bitmap get(Context context, String path, int maxloadw, int maxloadh) {
        if (CacheUtils.isEmptyString(path) || (imageLoader == null)) {
            return null;
        }
        return imageLoader.loadBitmap(context, path, maxloadw, maxloadh);
    }

    /**
     * 读文件缓存
     *
     * @param fileCacheKey 文件地址
     * @param maxloadw
     * @param maxloadh
     * @return
     */
    public Bitmap get(String fileCacheKey, int maxloadw, int maxloadh) {
        if (CacheUtils.isEmptyString(fileCacheKey) || (imageLoader == null)) {
            return null;
        }
        return imageLoader.loadBitmapFile(fileCacheKey, maxloadw, maxloadh);
    }

    /**
     * @param view       保存 ImageContainer 容器
     * @param requestUrl 下载地址
     * @param cacheKey   缓存key
     * @param listener   异步回调
     * @return
     */
    public ImageContainer get(View view, String requestUrl, String cacheKey, ImageListener listener) {
        // Passes 0 for both max sizes. These zeros also go into the task key, so the request won't
        // match a sized request for the same key.
        return get(view, requestUrl, cacheKey, listener, 0, 0);
    }

    /**
     * @param view       保存 ImageContainer 容器
     * @param requestUrl 下载地址
     * @param cacheKey   缓存key
     * @param listener   异步回调
     * @param maxWidth
     * @param maxHeight
     * @return
     */
    public ImageContainer get(View view, String requestUrl, String cacheKey, ImageListener listener, int maxWidth, int maxHeight) {
        if (imageLoader == null) {
            return null;
        }
        if (CacheUtils.isEmptyString(cacheKey)) {
            return null;
        }
        // Built from the key and both max sizes, then compared below with the stored container's
        // task key. The reuse check therefore depends on size as well as key.
        String taskCacheKey = CacheUtils.buildCacheKey(cacheKey, maxWidth, maxHeight);
        int tag = view.getId();
        // The view id is used as the tag key. An id of 0 or below, such as View.NO_ID, falls back
        // to the unbound request, and nothing is stored on the view.
        if (tag <= 0) {
            return get(requestUrl, cacheKey, listener, maxWidth, maxHeight);
        }

        ImageContainer imagecontainer = (ImageContainer) view.getTag(tag);
        // 已经存在此地址容器 || 从内存读取
        if (imagecontainer != null && !CacheUtils.isBitmapEmpty(imagecontainer.mBitmap) && taskCacheKey.equals(imagecontainer.mTaskCacheKey)) {
            listener.onResponse(imagecontainer, true);
            return imagecontainer;
        }
        if (imagecontainer != null) {
            // A container for another key or size, or one still without a bitmap, has its request
            // cancelled before the tag is replaced.
            imagecontainer.cancelRequest();
        }
        imagecontainer = imageLoader.requestImage(requestUrl, cacheKey, listener, maxWidth, maxHeight);
        view.setTag(tag, imagecontainer);
        return imagecontainer;
    }

    /**
     * 按 index 区分同一 View 上保存的多个容器
     *
     * @param view
     * @param requestUrl
     * @param cacheKey
     * @param listener
     * @param maxWidth
     * @param maxHeight
     * @param index
     * @return
     */
    public ImageContainer get(View view, String requestUrl, String cacheKey, ImageListener listener, int maxWidth, int maxHeight, int index) {
        if (imageLoader == null) {
            return null;
        }
        if (CacheUtils.isEmptyString(cacheKey)) {
            return null;
        }
        String taskCacheKey = CacheUtils.buildCacheKey(cacheKey, maxWidth, maxHeight);
        int tag = view.getId();
        if (tag <= 0) {
            return get(requestUrl, cacheKey, listener, maxWidth, maxHeight);
        }
        // Each index gets its own tag key, id * (index + 1). For example, id 7 with index 0 and 1
        // gives keys 7 and 14.
        tag = tag * (index + 1);
        ImageContainer imagecontainer = (ImageContainer) view.getTag(tag);
        // 已经存在此地址容器 || 从内存读取
        if (imagecontainer != null && !CacheUtils.isBitmapEmpty(imagecontainer.mBitmap) && taskCacheKey.equals(imagecontainer.mTaskCacheKey)) {
            listener.onResponse(imagecontainer, true);
            return imagecontainer;
        }
        if (imagecontainer != null) {
            imagecontainer.cancelRequest();
        }
        // Unlike the other view-bound overload, this one calls the requestImage form with an extra
        // true argument and RGB_565.
        imagecontainer = imageLoader.requestImage(requestUrl, cacheKey, true, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565);
        view.setTag(tag, imagecontainer);
        return imagecontainer;
    }

    @Deprecated
    public ImageContainer get(String requestUrl, String cacheKey, ImageListener listener) {
        return get(requestUrl, cacheKey, listener, 0, 0);
    }

    public ImageContainer get(String requestUrl, String cacheKey, ImageListener listener, Bitmap.Config config) {
        return get(requestUrl, cacheKey, listener, 0, 0, config);
    }

    public ImageContainer get(String requestUrl, String cacheKey, ImageListener listener, int maxWidth, int maxHeight) {
        return get(requestUrl, cacheKey, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565);
    }

    public ImageContainer get(String requestUrl, String cacheKey, ImageListener listener, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (imageLoader == null) {
            return null;
        }
        // An empty cache key is replaced by cacheDir plus the url hash and sizes, so unkeyed
        // requests still get a distinct key for each url and size.
        String tempCacheKey = CacheUtils.isEmptyString(cacheKey) ? (cacheDir + buildCacheKey(requestUrl, maxWidth, maxHeight)) : cacheKey;

        return imageLoader.requestImage(requestUrl, tempCacheKey, listener, maxWidth, maxHeight, config);
    }

    protected void cancelImage(ImageContainer container) {
        if (imageLoader != null) {

        }
    }

    public void pauseLoadBitmap() {
        if (imageLoader != null) {
        }
    }

    public void resumeLoadBitmap() {
        if (imageLoader != null) {
        }
    }

    public BaseImageLoader getImageLoader() {
        return imageLoader;
    }

    private String buildCacheKey(String url, int maxWidth, int maxHeight) {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            // Sizes are appended with no separator. A hash of 12345 with 100x50 gives
            // "1234510050", and a negative hash adds a leading minus.
            return String.valueOf(url.hashCode()) + maxWidth + maxHeight;
        }
    }


    /**
     * Undoes the callback registration from init, so the application context stops holding the
     * MemoryTrimCache.
     */
    public void onAppExit() {
        //注销回调
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (imageLoader != null && imageLoader instanceof MemoryTrimCache)
                APP.getAppContext().unregisterComponentCallbacks(imageLoader);
        }
    }
}
