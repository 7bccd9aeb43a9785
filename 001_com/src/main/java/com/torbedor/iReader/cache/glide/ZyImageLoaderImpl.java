/*
 * Loads images through the in-package Glide request builder and delivers them in three ways: as a
 * Bitmap to a ZyImageLoaderListener, straight into an ImageView or ZyImageTargetView, or saved as
 * a PNG file at a local path. Every entry point turns a non-positive width or height into
 * Integer.MIN_VALUE and maps the Bitmap.Config to a DecodeFormat through getDecodeFormat before
 * building its request, and each get variant also calls dontAnimate. The download methods block on
 * the request's future inside a ThreadPool task, write the bitmap with compress, and post listener
 * callbacks through the application handler. The force-refresh variant deletes the local file and
 * then delegates to the listener variant, so a fresh download happens.
 */
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.load.DecodeFormat;
import com.torbedor.iReader.cache.glide.request.GenericRequest;
import com.torbedor.iReader.cache.glide.request.animation.GlideAnimation;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget;
import com.torbedor.iReader.cache.glide.request.target.SimpleTarget;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.threadpool.ThreadPool;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutionException;

/**
 * Glide图片加载的具体实现
 */
public class ZyImageLoaderImpl {

    /**
     * 加载图片并通过监听回调返回Bitmap，推荐传入实际需要的宽高和图片的颜色模式
     *
     * @param url      图片地址
     * @param listener 监听回调
     * @param maxWidth 实际需要的最大宽度，小于等于0时按原图大小加载
     * @param config   图片的颜色模式，XRGB
     */

    @VersionCode(79000)
    protected void get(String url, final ZyImageLoaderListener listener, int maxWidth, int
            maxHeight, Bitmap.Config config) {
        // An empty url ends the call silently, so the listener gets neither onResponse nor onError
        // in that case.
        if (StringUtil.isEmpty(url)) {
            return;
        }

        // Any non-positive size collapses to one sentinel: 0 and -5 both become Integer.MIN_VALUE,
        // so override() never receives a zero or a small negative size.
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }

        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }

        // Computed before the target is built, so a null or unusual config has already become
        // DecodeFormat.DEFAULT when the request starts.
        DecodeFormat format = getDecodeFormat(config);

        // The anonymous target adapts the request callbacks to the listener, and a null listener
        // is tolerated because both callbacks check for it.
        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation,
                                        GenericRequest genericRequest, boolean fromMemoryCache) {
                if (listener != null) {
                    // The model is reported as the url only when it is a String; otherwise the
                    // listener receives an empty string. The fromMemoryCache flag is passed
                    // through unchanged.
                    if (genericRequest != null && genericRequest.getModel() != null && (genericRequest.getModel() instanceof String)) {
                        listener.onResponse(resource, (String) genericRequest.getModel(), fromMemoryCache);
                    } else {
                        listener.onResponse(resource, "", fromMemoryCache);
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception e, String model, Drawable errorDrawable) {
                if (listener != null) {
                    listener.onError(e, model, errorDrawable);
                }
            }
        };
        // The application context is used rather than a caller's context, so the request is not
        // tied to any Activity or Fragment passed in by the caller.
        Glide.with(APP.getAppContext()).load(url).asBitmap().override(maxWidth, maxHeight).format(format).dontAnimate().into(target);
    }

    /**
     * 加载图片资源并通过监听回调返回Bitmap
     *
     * @param resId    图片资源
     * @param listener 监听回调
     * @param maxWidth 实际需要的宽度
     * @param config   图片的颜色模式，XRGB
     */
    @VersionCode(79000)
    protected void get(int resId, final ZyImageLoaderListener listener, int maxWidth, int
            maxHeight, Bitmap.Config config) {
        // Unlike the String overload, there is no early return here: a resId of 0 is still handed
        // to load().
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }

        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }

        DecodeFormat format = getDecodeFormat(config);

        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation,
                                        GenericRequest genericRequest, boolean fromMemoryCache) {
                if (listener != null) {
                    // For a resource-id request the String check decides what the listener sees;
                    // unless the request's model is a String, onResponse gets an empty string in
                    // place of a url.
                    if (genericRequest != null && genericRequest.getModel() != null && (genericRequest.getModel() instanceof String)) {
                        listener.onResponse(resource, (String) genericRequest.getModel(), fromMemoryCache);
                    } else {
                        listener.onResponse(resource, "", fromMemoryCache);
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception e, String model, Drawable errorDrawable) {
                if (listener != null) {
                    listener.onError(e, model, errorDrawable);
                }
            }
        };
        Glide.with(APP.getAppContext()).load(resId).asBitmap().override(maxWidth, maxHeight).format(format).dontAnimate().into(target);
    }

    /**
     * 加载图片并通过监听回调返回Bitmap，推荐传入实际需要的宽高和图片的颜色模式
     *
     * @param imageUri 图片地址
     * @param listener 监听回调
     * @param maxWidth 实际需要的最大宽度，小于等于0时按原图大小加载
     * @param config   图片的颜色模式，XRGB
     */

    @VersionCode(79000)
    protected void get(Uri imageUri, final ZyImageLoaderListener listener, int maxWidth, int
            maxHeight, Bitmap.Config config) {
        // A null imageUri is not rejected here; it goes straight to load(imageUri).
        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }

        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }

        DecodeFormat format = getDecodeFormat(config);

        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation,
                                        GenericRequest genericRequest, boolean fromMemoryCache) {
                if (listener != null) {
                    // Same adapter logic as the other listener overloads: a Uri model is not a
                    // String, so it falls to the empty-string branch unless getModel() returns a
                    // String.
                    if (genericRequest != null && genericRequest.getModel() != null && (genericRequest.getModel() instanceof String)) {
                        listener.onResponse(resource, (String) genericRequest.getModel(), fromMemoryCache);
                    } else {
                        listener.onResponse(resource, "", fromMemoryCache);
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception e, String model, Drawable errorDrawable) {
                if (listener != null) {
                    listener.onError(e, model, errorDrawable);
                }
            }
        };
        Glide.with(APP.getAppContext()).load(imageUri).asBitmap().override(maxWidth, maxHeight).format(format).dontAnimate().into(target);
    }

    /**
     * 图片的颜色模式的获取方法
     *
     * @param config 颜色模式
     * @return DecodeFormat
     */
    @VersionCode(79000)
    private DecodeFormat getDecodeFormat(Bitmap.Config config) {
        // Maps a platform config to the library's decode preference. ARGB_8888, ARGB_4444 and
        // ALPHA_8 all become PREFER_ARGB_8888, RGB_565 becomes PREFER_RGB_565, and null or any
        // other constant becomes DEFAULT.
        DecodeFormat format;
        if (config != null) {
            switch (config) {
                case ARGB_8888:
                // ARGB_4444 and ALPHA_8 have no matching DecodeFormat here, so they share the
                // full-colour ARGB_8888 preference.
                case ARGB_4444:
                case ALPHA_8:
                    format = DecodeFormat.PREFER_ARGB_8888;
                    break;
                case RGB_565:
                    format = DecodeFormat.PREFER_RGB_565;
                    break;
                // The default branch covers any Config constant not listed above, so the switch
                // still yields a format when another constant is passed.
                default:
                    format = DecodeFormat.DEFAULT;
                    break;
            }
        } else {
            format = DecodeFormat.DEFAULT;
        }

        return format;
    }

    /**
     * 加载图片，自定义 ZyImageTargetView ，可用于控制背景、加载中、加载失败等情况
     *
     * @param imageTargetView 显示图片的目标
     * @param url             图片地址
     * @param config          图片的颜色模式
     */
    @VersionCode(79000)
    protected void get(ZyImageTargetView imageTargetView, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        // Both a missing url and a missing view end the call before any request is built, so the
        // view keeps whatever it currently shows.
        if (StringUtil.isEmpty(url) || imageTargetView == null) {
            return;
        }

        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }

        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }

        DecodeFormat format = getDecodeFormat(config);
        // BitmapCustomViewTarget wraps the caller's ZyImageTargetView, so delivery goes through
        // that wrapper instead of an ImageView.
        BitmapCustomViewTarget target = new BitmapCustomViewTarget(imageTargetView);
        Glide.with(APP.getAppContext()).load(url).asBitmap().override(maxWidth, maxHeight).format(format).dontAnimate().into(target);
    }

    /**
     * Same flow as the overload above, with a placeholder resource id and an error drawable added
     * to the request.
     */
    @VersionCode(79000)
    protected void get(ZyImageTargetView imageTargetView, String url, int maxWidth, int maxHeight,
                       int placeholder, Drawable errorDrawable, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || imageTargetView == null) {
            return;
        }

        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }

        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }

        DecodeFormat format = getDecodeFormat(config);
        BitmapCustomViewTarget target = new BitmapCustomViewTarget(imageTargetView);
        // Here placeholder and error are set before override and format, while the ImageView
        // overload below sets them after dontAnimate.
        Glide.with(APP.getAppContext()).load(url).asBitmap().placeholder(placeholder).error(errorDrawable).override(maxWidth, maxHeight).format(format).dontAnimate().into(target);
    }

    /**
     * Loads straight into an ImageView with no listener, so success and failure are not reported
     * to the caller.
     */
    @VersionCode(79000)
    protected void get(ImageView imageView, String url, int maxWidth, int maxHeight, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || imageView == null) {
            return;
        }

        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }

        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }

        DecodeFormat format = getDecodeFormat(config);
        // Passing the ImageView itself to into() lets the builder choose its own view target, in
        // contrast with the custom-target overloads above.
        Glide.with(APP.getAppContext()).load(url).asBitmap().override(maxWidth, maxHeight).format(format).dontAnimate().into(imageView);
    }

    @VersionCode(79000)
    protected void get(ImageView imageView, String url, int maxWidth, int maxHeight, int placeholder, Drawable errorDrawable, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || imageView == null) {
            return;
        }

        if (maxWidth <= 0) {
            maxWidth = Integer.MIN_VALUE;
        }

        if (maxHeight <= 0) {
            maxHeight = Integer.MIN_VALUE;
        }

        DecodeFormat format = getDecodeFormat(config);
        // Placeholder and error drawable are added to the same chain used by the plain ImageView
        // overload.
        Glide.with(APP.getAppContext()).load(url).asBitmap().override(maxWidth, maxHeight).format(format).dontAnimate().placeholder(placeholder).error(errorDrawable).into(imageView);
    }

    /**
     * 根据url来获取到对应的bitmap，并保存到本地路径
     *
     * @param picUrl       bitmap的url
     * @param localPath    下载好的bitmap路径
     * @param maxWidth     最大宽度，小于等于0时按原图大小
     * @param maxHeight    最大高度，小于等于0时按原图大小
     * @param bitmapConfig 图片的颜色模式
     */

    @VersionCode(79000)
    protected void downloadImage(final String picUrl, final String localPath, int maxWidth, int
            maxHeight, final Bitmap.Config bitmapConfig) {
        // Both the url and the destination path must be non-empty; otherwise nothing is downloaded
        // or written.
        if (StringUtil.isEmpty(picUrl) || StringUtil.isEmpty(localPath)) {
            return;
        }

        // Final copies are needed because the sizes are captured by the Runnable below, and Java
        // requires captured locals to be effectively final; the mutated parameters cannot be used.
        final int finalMaxWidth;
        if (maxWidth <= 0) {
            finalMaxWidth = Integer.MIN_VALUE;
        } else {
            finalMaxWidth = maxWidth;
        }

        final int finalMaxHeight;
        if (maxHeight <= 0) {
            finalMaxHeight = Integer.MIN_VALUE;
        } else {
            finalMaxHeight = maxHeight;
        }

        // The work runs on the thread pool because get() on the request future blocks until the
        // bitmap is decoded.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    DecodeFormat format = getDecodeFormat(bitmapConfig);
                    // override() carries the caller's size limits, while into(Integer.MIN_VALUE,
                    // Integer.MIN_VALUE) only creates the blocking future that get() waits on. No
                    // dontAnimate is applied because the bitmap is not shown.
                    Bitmap bitmap = Glide.with(PluginRely.getAppContext()).load(picUrl).asBitmap().override
                            (finalMaxWidth, finalMaxHeight).format(format).into(Integer.MIN_VALUE,
                            Integer.MIN_VALUE).get();
                    // A recycled bitmap is skipped, so nothing is written to localPath in that
                    // case.
                    if (!BitmapUtil2.isRecycle(bitmap)) {
                        // The String result of compress is ignored, so a failed write is not
                        // reported from this overload.
                        compress(bitmap, localPath);
                    }
                } catch (InterruptedException e) {
                    // Only InterruptedException and ExecutionException are caught and logged here;
                    // this overload has no listener to notify.
                    LOG.e(e);
                } catch (ExecutionException e) {
                    LOG.e(e);
                }
            }
        });
    }

    @VersionCode(79000)
    protected void downloadImage(final String picUrl, final String localPath, final ZyImageLoaderListener
            listener, int maxWidth, int maxHeight, final Bitmap.Config bitmapConfig) {

        if (StringUtil.isEmpty(picUrl) || StringUtil.isEmpty(localPath)) {
            return;
        }

        // An existing file short-circuits the download: the bitmap is decoded from localPath
        // instead, and the size and config arguments are not used.
        if (FILE.isExist(localPath)) {
            if (listener != null) {
                // The listener is called through the application handler, so callbacks run on that
                // handler's thread rather than on the caller's thread.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // VolleyLoader decodes the file already saved at localPath, and the result
                        // is reported with fromMemoryCache set to true.
                        Bitmap bitmap = VolleyLoader.getInstance().get
                                (APP.getAppContext(), localPath);
                        if (!BitmapUtil2.isRecycle(bitmap)) {
                            listener.onResponse(bitmap, picUrl, true);
                        } else {
                            // If the cached file decodes to a recycled bitmap, an error is
                            // reported instead. The file is not deleted or fetched again.
                            listener.onError(new Exception("Failed to load bitmap"), picUrl, null);
                        }
                    }
                });
            }

            // This return is reached whether or not a listener was given; with a null listener an
            // existing file leads to no work at all.
            return;
        }

        final int finalMaxWidth;
        if (maxWidth <= 0) {
            finalMaxWidth = Integer.MIN_VALUE;
        } else {
            finalMaxWidth = maxWidth;
        }

        final int finalMaxHeight;
        if (maxHeight <= 0) {
            finalMaxHeight = Integer.MIN_VALUE;
        } else {
            finalMaxHeight = maxHeight;
        }

        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    DecodeFormat format = getDecodeFormat(bitmapConfig);
                    // The request blocks on this worker thread until decoding finishes, which is
                    // why the listener calls below are posted back through the handler.
                    final Bitmap bitmap = Glide.with(PluginRely.getAppContext()).load(picUrl).asBitmap().override(finalMaxWidth, finalMaxHeight).format(format).into(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                    if (!BitmapUtil2.isRecycle(bitmap)) {
                        // The file is written before onResponse is posted, so a listener that
                        // reads localPath finds the PNG already saved, unless compress failed.
                        compress(bitmap, localPath);
                        if (listener != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // fromMemoryCache is false here, which separates a fresh
                                    // download from the existing-file path above.
                                    listener.onResponse(bitmap, picUrl, false);
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new Exception("Failed to download bitmap"), picUrl, null);
                                }
                            });
                        }
                    }
                } catch (final Throwable e) {
                    LOG.e(e);
                    if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The caught Throwable is wrapped in a new Exception, so the
                                // listener's error carries it as the cause.
                                listener.onError(new Exception(e), picUrl, null);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 根据url来获取到对应的bitmap，并支持强制更新
     *
     * @param picUrl           bitmap的url
     * @param localPath        下载好的bitmap路径
     * @param maxWidth         最大宽度
     * @param maxHeight        最大高度
     * @param bitmapConfig     图片的颜色模式
     * @param shouldForceFresh 是否先删除本地文件再重新获取
     */

    @VersionCode(7150000)
    protected void downloadImage(final String picUrl, final String localPath, final ZyImageLoaderListener
            listener, int maxWidth, int maxHeight, final Bitmap.Config bitmapConfig, boolean
                                         shouldForceFresh) {
        // Deleting first makes the existence check in the delegated overload fail, so a download
        // is forced. With shouldForceFresh false this method behaves exactly like that overload.
        if (shouldForceFresh) {
            // The delete runs before the delegated url and path checks, so a non-empty localPath
            // is cleared even when picUrl is empty and no download follows.
            if (FILE.isExist(localPath)) {
                FILE.delete(localPath);
            }
        }

        downloadImage(picUrl, localPath, listener, maxWidth, maxHeight, bitmapConfig);
    }

    /**
     * 将bitmap以PNG格式保存到指定路径，失败时返回空字符串
     */
    private String compress(Bitmap bitmap, String saveFilePath) {
        // A recycled bitmap yields an empty string before any file is created or opened.
        if (BitmapUtil2.isRecycle(bitmap)) {
            return "";
        }
        BufferedOutputStream out = null;
        try {
            // The empty file is created before the stream opens on the same path; any exception in
            // this block returns an empty string.
            FILE.createEmptyFile(saveFilePath);
            out = new BufferedOutputStream(new FileOutputStream(saveFilePath));
            // PNG is lossless, so Android ignores the quality value 100 for this format. The
            // boolean result of compress is not checked, so only exceptions produce the
            // empty-string return.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return "";
        } finally {
            // The finally block closes the stream on both success and failure, and it also runs
            // when out is still null because creating the file or opening the stream threw.
            FILE.close(out);
        }

        // The returned path signals success; the download methods in this class do not read it.
        return saveFilePath;
    }

}
