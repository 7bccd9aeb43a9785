/*
 * Loads bitmaps from app resources, assets, the class path, local files and the network, and puts
 * each non-empty result into one shared BitmapCache so repeat calls get the cached object back.
 * The synchronous loaders check the cache first, decode on the calling thread and store the
 * result; most of them swallow exceptions and out-of-memory errors, so the caller just gets null.
 * requestImage is the asynchronous path: it must run on the main thread and answers at once,
 * either from the cache or with an empty placeholder. It then decodes a local file on the thread
 * pool or fetches through ZyImageLoader, caching the bitmap and reporting it through the same
 * listener. A low-memory callback clears the whole cache.
 */
package com.torbedor.iReader.cache;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import imagecache.BitmapCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * BaseImageLoader图片加载器
 *
 * 	提供基本的Bitmap获取方法，如加载本地Bitmap，加载网络Bitmap
 * 
 */
public class BaseImageLoader implements ComponentCallbacks {

    /**
     * Shared by every load method, under three kinds of key: the resource id as text, the raw url
     * or uri string, or buildCacheKey's url followed by width and height (for example "a.png", 0,
     * 0 gives "a.png00").
     */
    protected BitmapCache engine;// bitmap管理器

    protected BaseImageLoader(BitmapCache cache) {
        this.engine = cache;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
    /**
     *
     *
     *   从cache里找bitmap, 如果cache 里有 则去找 否则返回null
     * @param url    查找特定的bitmap
     * @return   Bitmap 返回找到的bitmap  如果cache里没有 则返回null
     */
    protected Bitmap lookupCachedBitmap(String url) {
        // Keyed with zero width and height, so this finds only entries stored with a 0,0 key, such
        // as from requestImage(requestUrl, imageUrl, listener) or loadBitmap(..., 0, 0).
        String key = CacheUtils.buildCacheKey(url, 0, 0);
        if (CacheUtils.isEmptyString(key)) {
            return null;
        }
        return this.engine.getBitmap(key);
    }
    /**
     *   从cache里找bitmap, 如果cache 里有 则去找 否则返回null
     * @param url
     * @param maxWidth
     * @param maxHeight
     */
    protected Bitmap lookupCachedBitmapSized(String url, int maxWidth, int maxHeight) {
        // Must use the same width and height as the storing call, because both are appended to the
        // url; 100x50 and 50x100 requests are cached apart.
        String key = CacheUtils.buildCacheKey(url, maxWidth, maxHeight);
        if (CacheUtils.isEmptyString(key)) {
            return null;
        }
        return this.engine.getBitmap(key);
    }

    /**
     *    根据资源id读取bitmap
     * @param context
     * @param resId
     * @return Bitmap
     */
    protected Bitmap loadResourceBitmap(Context context, int resId) {
        Bitmap bmp = null;
        try {
            // Keys by the numeric id alone, so this entry is separate from loadResourceWithKey and
            // loadResourceFromPath, which key the same drawable by a url or uri.
            String key = String.valueOf(resId);
            bmp = this.engine.getBitmap(key);
            if (!CacheUtils.isBitmapEmpty(bmp)) {
                return bmp;
            }
            BitmapFactory.Options options = null;
            bmp = BitmapFactory.decodeResource(context.getResources(), resId, options);
            // cacheBitmap skips a null result, so a failed decode is retried on the next call
            // rather than remembered.
            cacheBitmap(key, bmp);
        } catch (Exception ex) {

        } catch (OutOfMemoryError oom) {
            // 强制垃圾回收
            System.gc();
        }
        return bmp;
    }

    /**
     *    以url为key读取资源bitmap
     * @param context
     * @param url
     * @param resId
     * @return
     */
    protected Bitmap loadResourceWithKey(Context context, int resId, String url) {
        Bitmap bmp = null;
        try {
            // The url is used as the raw cache key, not passed through buildCacheKey, so
            // lookupCachedBitmap(url) will not find this entry.
            String key = url;
            bmp = this.engine.getBitmap(key);
            if (!CacheUtils.isBitmapEmpty(bmp)) {
                return bmp;
            }
            bmp = BitmapFactory.decodeResource(context.getResources(), resId, null);
            cacheBitmap(key, bmp);
        } catch (Exception ex) {

        } catch (OutOfMemoryError oom) {
            // 强制垃圾回收
            System.gc();
        }
        return bmp;
    }

    /**
     *    以uri为key读取资源bitmap
     * @param context
     * @param uri
     * @param defId
     * @return  Bitmap
     */
    protected Bitmap loadResourceFromPath(Context context, String uri, int defId) {
        Bitmap bmp = null;
        try {
            bmp = this.engine.getBitmap(uri);
            if (!CacheUtils.isBitmapEmpty(bmp)) {
                return bmp;
            }
            BitmapFactory.Options options = null;
            // defId is decoded only when nothing is cached under uri; the uri itself is never
            // read, and the resource stands in under that key.
            bmp = BitmapFactory.decodeResource(context.getResources(), defId, options);
            cacheBitmap(uri, bmp);
        } catch (Exception ex) {

        } catch (OutOfMemoryError oom) {
            // 强制垃圾回收
            System.gc();
        }
        return bmp;
    }

    /**
     *    
     * @param context
     * @param uri  assets/.png   /raw/.png
     * @return
     */
    protected Bitmap loadAssetOrRawBitmap(Context context, String uri) {
        Bitmap bmp = null;
        // This lookup sits outside the try, so anything thrown by the cache here reaches the
        // caller.
        bmp = this.engine.getBitmap(uri);
        if (!CacheUtils.isBitmapEmpty(bmp)) {
            return bmp;
        }

        try {
            BitmapDecoder bitmapDecoder = new BitmapDecoder();
            // "/assets/" paths are opened through the AssetManager after the prefix is stripped,
            // so "/assets/a.png" opens "a.png".
            if(uri.startsWith("/assets/")) {
                bmp = bitmapDecoder.decodeStream( context.getResources().getAssets().open(uri.substring("/assets/".length())), Bitmap.Config.RGB_565, 0, 0);
            } else if(uri.startsWith("/res/raw/")){
                // A "/res/raw/" path is first looked up as a class-path resource; only if that
                // returns null is the stripped name tried in assets.
                InputStream inputStream = getClass().getResourceAsStream(uri);
                if (inputStream == null) {
                    inputStream = context.getResources().getAssets().open(uri.substring("/res/raw/".length()));
                }
                bmp = bitmapDecoder.decodeStream( inputStream, Bitmap.Config.RGB_565, 0, 0);
            } else {
                // Any other uri is treated as a file path; loadBitmapFile also caches under
                // buildCacheKey(uri, 0, 0), so a file bitmap ends up under both keys.
                bmp = loadBitmapFile(uri, 0, 0);
            }
        } catch (Exception e) {
            // do nothing
        } catch (OutOfMemoryError o) {
            // do nothing
        }
        // Runs even after a caught failure; a null bmp is simply not stored.
        cacheBitmap(uri, bmp);
        return bmp;
    }


    /**
     *   读取本地图片
     *   
     *    
     * @param context
     * @param url
     * @param width
     * @param height
     * @return
     */
    public Bitmap loadBitmap(Context context, String url, int width, int height) {
        // Unlike loadAssetOrRawBitmap, the cache key includes the requested size, so the same
        // asset at two sizes is decoded and cached twice.
        String key = CacheUtils.buildCacheKey(url, width, height);
        Bitmap bitmap = this.engine.getBitmap(key);
        if (!CacheUtils.isBitmapEmpty(bitmap)) {
            return bitmap;
        }

        try {
            BitmapDecoder bitmapDecoder = new BitmapDecoder();
            if(url.startsWith("/assets/")) {
                bitmap = bitmapDecoder.decodeStream( context.getResources().getAssets().open(url.substring("/assets/".length())), Bitmap.Config.RGB_565, width, height);
            } else if(url.startsWith("/res/raw/")){
                InputStream inputStream = getClass().getResourceAsStream(url);
                if (inputStream == null) {
                    inputStream = context.getResources().getAssets().open(url.substring("/res/raw/".length()));
                }
                bitmap = bitmapDecoder.decodeStream( inputStream, Bitmap.Config.RGB_565, width, height);
            } else {
                bitmap = loadBitmapFile(url, width, height);
            }
        } catch (Exception e) {
            // do nothing
        } catch (OutOfMemoryError o) {
            // do nothing
        }

        cacheBitmap(key, bitmap);
        return bitmap;
    }

    /**
     *读取本地文件
     * @param url 路劲
     * @return bitmap
     */
    protected Bitmap loadBitmapFile(String url, int width, int height) {
        // Called from loadBitmap with the same arguments, so it checks the cache again under the
        // identical key before touching the disk.
        String key = CacheUtils.buildCacheKey(url, width, height);
        Bitmap bitmap = this.engine.getBitmap(key);
        if (!CacheUtils.isBitmapEmpty(bitmap)) {
            return bitmap;
        }

        File f = new File(url);
        // A missing file leaves bitmap null; no exception is thrown here, and decode errors are
        // not caught in this method.
        if (f.exists()) {
            BitmapDecoder bitmapDecoder = new BitmapDecoder();
            bitmap = bitmapDecoder.decodeFile(url, Bitmap.Config.RGB_565, width, height);
        }
        cacheBitmap(key, bitmap);
        return bitmap;
    }

    /**
     *RequestImage 请求bitmap到cache 一开始请求到的bitmap为空 外部可以得到请求到的结果在cache中
     * @param requestUrl
     * @param imageUrl
     * @param listener
     */
    protected ImageContainer requestImage(String requestUrl, String imageUrl,
            ImageListener listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig) {
        return requestImage(requestUrl, imageUrl,false, listener, maxWidth, maxHeight, decodeConfig);
    }

    /**
     *RequestImage 请求bitmap到cache 一开始请求到的bitmap为空 外部可以得到请求到的结果在cache中
     * @param requestUrl
     * @param imageUrl
     * @param isLoadFromLocal
     * @param listener
     */
    protected ImageContainer requestImage(String requestUrl, String imageUrl, final boolean isLoadFromLocal,
            ImageListener listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig) {
        // Throws IllegalStateException off the main thread, before the cache or the listener is
        // touched.
        checkMainThread();

        // 首先看cache会不会有
        final String cacheKey = CacheUtils.buildCacheKey(imageUrl, maxWidth, maxHeight);
        Bitmap bitmap = this.engine.getBitmap(cacheKey);

        // The default listener ignores everything, so the calls below never need a null check.
        if(listener==null) {
            listener = createDefaultListener();
        }
        if (!CacheUtils.isBitmapEmpty(bitmap)) {
            final ImageContainer imageContainer = new ImageContainer(bitmap, requestUrl, imageUrl,
                    cacheKey, null);
            // A cache hit is reported with isImmediate false and a container with no listener, and
            // no load is started.
            listener.onResponse(imageContainer, false);
            return imageContainer;
        }

        // The placeholder holds a null bitmap but carries the listener, so the caller can render
        // an empty state right away.
        final ImageContainer imageContainer = new ImageContainer(null, requestUrl, imageUrl,cacheKey,
                listener);

        // Notify the requester immediately.
        listener.onResponse(imageContainer, true);

        final ImageListener callback = listener;
        // Takes the local branch only when the caller asks for it and imageUrl names an existing
        // file; otherwise the network branch fetches requestUrl.
        if (isLoadFromLocal && FILE.isExist(imageUrl)) {
            //本地文件
            ThreadPool.execute(new Runnable() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void run() {
                    //读取本地图片
                    final Bitmap bitmap = BitmapUtil2.decodeBitmap(imageUrl, (BitmapFactory.Options) null);
                    // The cache write and the callback are posted to the application handler so
                    // they run there, not on the pool thread; if there is no handler the result is
                    // dropped and the listener is never called back.
                    if (IreaderApplication.getInstance().getHandler() != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            {
                                if (Boolean.FALSE) {
                                    System.out.println(Predicate.class);
                                }
                            }

                            @Override
                            public void run() {
                                cacheBitmap(cacheKey, bitmap);
                                ImageContainer imageContainer = new ImageContainer(bitmap, requestUrl, imageUrl, cacheKey, null);
                                callback.onResponse(imageContainer, false);
                            }
                        });
                    }
                }
            });
        } else {
            //网络图片
            ZyImageLoaderListener listener0 = new ZyImageLoaderListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onResponse(Bitmap bitmap0, String uri, boolean fromCache) {
                    cacheBitmap(cacheKey, bitmap0);
                    // imageUrl is used as the save path, so a later requestImage with
                    // isLoadFromLocal true can read the image from disk instead of the network.
                    saveBitmapFile(imageUrl, bitmap0); //  将原始图保存到本地 保存原始图 而非缓存图
                    ImageContainer imageContainer = new ImageContainer(bitmap0, requestUrl, imageUrl,
                            cacheKey, null);
                    callback.onResponse(imageContainer, false);
                }
                @Override
                public void onError(Exception error, String uri, Drawable errorDrawable) {
                    ErrorVolley errorVolley = new ErrorVolley(error);
                    // The error carries the cache key so the listener can tell which request
                    // failed.
                    errorVolley.mCacheKey = cacheKey;
                    callback.onErrorResponse(errorVolley);
                }
            };
            ZyImageLoader.getInstance().get(requestUrl, listener0, maxWidth, maxHeight, decodeConfig);
        }

        // The caller always gets the placeholder container; the loaded bitmap arrives later
        // through the listener.
        return imageContainer;
    }

    private void saveBitmapFile(final String path, final Bitmap bitmap) {
        // Skips an empty path and a null or recycled bitmap before queuing any work.
        if (StringUtil.isEmpty(path)) return;
        if (bitmap == null || BitmapUtil2.isRecycled(bitmap)) {
            return;
        }
        ThreadPool.execute(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                File file = new File(path);
                if (file.exists()) {
                    // Any existing file is removed first, so the new PNG fully replaces it.
                    file.delete();
                }
                FileOutputStream out  = null;
                try {
                    out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Throwable t) {
                    LOG.e(t);
                } finally {
                    // The finally block closes the stream again when compress or flush threw
                    // before the first close.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }
            }
        });
    }

    protected ImageContainer requestImage(String requestUrl, String imageUrl,
            ImageListener listener) {
        // Zero width and height give a key such as "url00", matching lookupCachedBitmap(url).
        return requestImage(requestUrl, imageUrl, listener, 0, 0);
    }

    protected ImageContainer requestImage(String requestUrl, String imageUrl,
            ImageListener listener, int maxWidth, int maxHeight) {
        // Fills in RGB_565 as the decode config for the network request.
        return requestImage(requestUrl, imageUrl, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565);
    }

    protected void cacheBitmap(String key, Bitmap bmp) {
        // Null and recycled bitmaps are never stored, so a failed load cannot hide a later
        // successful one.
        if (CacheUtils.isBitmapEmpty(bmp)) {
            return;
        }
        this.engine.putBitmap(key, bmp);
    }


    protected boolean shouldCache(String url) {
        return false;
    }

    public void onStart() {
    }

    public void onStop() {
    }


    protected void onInit() {
    }

    protected void onImageReady(ImageContainer imgCon) {
    }

    private void checkMainThread() {
        // A thread with no Looper gets null from myLooper, which also differs from the main looper
        // and throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    /**
     * Creates a listener that ignores all responses.
     */
    private ImageListener createDefaultListener() {
        // Lets requestImage call onResponse and onErrorResponse unconditionally when the caller
        // passes no listener.
        ImageListener listener = new ImageListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        };
        return listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }


    /**
     * Gives direct access to the shared cache, so callers can read or change entries without the
     * key rules above.
     */
    public BitmapCache getEngine() {
        return engine;
    }

    @Override
    public void onLowMemory() {
        // Throwables from clear are swallowed, so this callback never fails.
        try {
            if (engine != null) {
                engine.clear();
            }
        } catch (Throwable e) {
            //Do nothing
        }
    }

}
