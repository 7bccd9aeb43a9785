/*
 * Wraps Glide to load images into ImageViews, custom view targets and callbacks, and to download
 * images to local files. Each public entry turns a non-positive width or height into a sentinel,
 * maps the caller's Bitmap.Config to a Glide DecodeFormat through getDecodeFormat, and builds a
 * bitmap or file request. View-bound overloads hand the bitmap straight to the view or target,
 * while listener overloads adapt Glide callbacks to ZyImageLoaderListener through
 * buildSimpleTarget or buildDefaultListener. Download overloads either block on a pool thread and
 * re-encode the bitmap as PNG, or let Glide fetch the file and copy it to localPath. The class
 * keeps no instance state, so separate instances behave the same.
 */
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget7400;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget790Compat;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import com.torbedor.iReader.threadpool.ThreadPool;

import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.StringUtil;

/**
 * Requests are made through application contexts, so none is bound to an Activity or Fragment
 * lifecycle; a load runs until it finishes or its target is cleared.
 */
public class GlideImageLoader {
    /**
     * Sentinel -1 used by the view-bound overloads for a missing width or height; it is neither a
     * positive size nor Glide's full-size marker.
     */
    public static final int UNSET                       = -1;
    /**
     * Same value as Glide's Target.SIZE_ORIGINAL, so passing it to override or submit asks Glide
     * for the image's own size; the listener and download overloads use it when a dimension is 0
     * or negative.
     */
    public static final int SIZE_ORIGINAL               = Integer.MIN_VALUE;

    /**
     * Loads url as a bitmap straight into view with no placeholder or error image; an empty url or
     * a null view returns before any request is started.
     */
    @VersionCode(79000)
    public void get(ImageView view, String url, int width, int height, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || view == null)
            return;

        // Each dimension is handled on its own: width 0 with height 200 gives override(-1, 200).
        if (width <= 0) {
            width = -1;
        }

        if (height <= 0) {
            height = -1;
        }

        DecodeFormat decodeFormat = getDecodeFormat(config);

        // asBitmap together with dontAnimate asks Glide for a static bitmap, so an animated source
        // is not played in the view.
        getRequestManager().asBitmap()
                .load(url)
                .override(width,height)
                .format(decodeFormat)
                .dontAnimate()
                .into(view);
    }

    /**
     * Same load as the plain ImageView form, plus placeholderId shown while loading and
     * errorDrawable shown if the load fails.
     */
    @VersionCode(79000)
    public void get(ImageView view, String url, int width, int height, int placeholderId, Drawable errorDrawable, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || view == null)
            return;

        if (width <= 0) {
            width = -1;
        }

        if (height <= 0) {
            height = -1;
        }

        DecodeFormat decodeFormat = getDecodeFormat(config);

        getRequestManager().asBitmap()
                .load(url)
                .override(width,height)
                .format(decodeFormat)
                .dontAnimate()
                .placeholder(placeholderId)
                .error(errorDrawable)
                .into(view);
    }

    /**
     * Wraps a ZyImageTargetView in BitmapCustomViewTarget790Compat so Glide can deliver the bitmap
     * to a view type it has no built-in target for.
     */
    @Deprecated
    @VersionCode(79000)
    public void get(ZyImageTargetView view, String url, int width, int height, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || view == null)
            return;

        if (width <= 0) {
            width = -1;
        }

        if (height <= 0) {
            height = -1;
        }

        DecodeFormat decodeFormat = getDecodeFormat(config);

        // A new wrapper is built on every call, and the request is bound to that wrapper rather
        // than to the view itself.
        BitmapCustomViewTarget790Compat target = new BitmapCustomViewTarget790Compat(view);
        getRequestManager()
                .asBitmap()
                .load(url)
                .override(width, height)
                .format(decodeFormat)
                .dontAnimate()
                .into(target);
    }

    /**
     * Placeholder and error options are set before override and format here; Glide applies builder
     * options independently of their order, so the result matches the ImageView variant.
     */
    @Deprecated
    @VersionCode(79000)
    public void get(ZyImageTargetView view, String url, int width, int height, int placeholderId, Drawable errorDrawable, Bitmap.Config config) {
        if (StringUtil.isEmpty(url) || view == null)
            return;

        if (width <= 0) {
            width = -1;
        }

        if (height <= 0) {
            height = -1;
        }

        DecodeFormat decodeFormat = getDecodeFormat(config);

        BitmapCustomViewTarget790Compat target = new BitmapCustomViewTarget790Compat(view);

        getRequestManager()
                .asBitmap()
                .load(url)
                .placeholder(placeholderId)
                .error(errorDrawable)
                .override(width, height)
                .format(decodeFormat)
                .dontAnimate()
                .into(target);
    }

    /**
     * Callback form: the decoded bitmap goes only to listener through a SimpleTarget from
     * buildSimpleTarget, with url passed as the model so the listener gets it back.
     */
    @Deprecated
    @VersionCode(79000)
    public void get(String url, final ZyImageLoaderListener listener, int width, int height, Bitmap.Config config) {
        if (StringUtil.isEmpty(url))
            return;

        // Unlike the view overloads, a missing dimension here becomes SIZE_ORIGINAL, because the
        // target has no view to take a size from.
        if (width <= 0) {
            width = SIZE_ORIGINAL;
        }

        if (height <= 0) {
            height = SIZE_ORIGINAL;
        }

        DecodeFormat decodeFormat = getDecodeFormat(config);

        SimpleTarget target = buildSimpleTarget(listener, url);
        getRequestManager()
                .asBitmap()
                .override(width, height)
                .load(url)
                .format(decodeFormat)
                .dontAnimate()
                .into(target);
    }

    /**
     * Always decodes with ARGB_8888, which getDecodeFormat maps to PREFER_ARGB_8888.
     */
    public void get(String url, ZyImageLoaderListener listener, int width, int height) {
        get(url, listener, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * With rebuild true, an existing file at localPath is deleted first, so the next overload
     * cannot return early on it and downloads again; with rebuild false it behaves exactly like
     * that overload.
     */
    @Deprecated
    @VersionCode(7150000)
    public void downloadImage(final String url, final String localPath, final ZyImageLoaderListener listener, int width, int height, final Bitmap.Config config, boolean rebuild) {
        if (rebuild) {
            if (FILE.isExist(localPath)) {
                FILE.delete(localPath);
            }
        }

        downloadImage(url, localPath, listener, width, height, config );
    }

    /**
     * Downloads picUrl as a bitmap, writes it to localPath as PNG and reports to listener; if
     * localPath already exists, that file is read instead and no request is made.
     */
    @Deprecated
    @VersionCode(79000)
    public void downloadImage(final String picUrl, final String localPath, final ZyImageLoaderListener listener, int width, int height, final Bitmap.Config config) {
        if (StringUtil.isEmpty(picUrl) || StringUtil.isEmpty(localPath)) return;

        // Cache hit: VolleyLoader reads the bitmap back from localPath inside a runnable posted to
        // the application handler, and the third onResponse argument is true to mark a local
        // result; with no listener the file is not read at all.
        if (FILE.isExist(localPath)) {
            if (listener != null) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bmp = VolleyLoader.getInstance().get(APP.getAppContext(), localPath);
                        if (!BitmapUtil2.isInvalid(bmp)) {
                            listener.onResponse(bmp, picUrl, true);
                        } else {
                            listener.onError(new Exception("Failed to load bitmap"), picUrl, null);
                        }
                    }
                });
            }
            return;
        }

        if (width <= 0) {
            width = SIZE_ORIGINAL;
        }

        if (height <= 0) {
            height = SIZE_ORIGINAL;
        }

        // Final copies are needed because width and height are reassigned above, so the anonymous
        // Runnable cannot capture them directly.
        final int finalWidth = width;
        final int finalHeight = height;

        // The work runs on ThreadPool because FutureTarget.get blocks until the decode finishes,
        // and Glide rejects that call on the main thread.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DecodeFormat decodeFormat = getDecodeFormat(config);

                    // submit with the normalized size returns a FutureTarget; get waits for the
                    // bitmap, and any failure comes out as an exception handled by the catch
                    // below.
                    Bitmap bitmap = Glide.with(PluginRely.getAppContext())
                            .asBitmap()
                            .load(picUrl)
                            .format(decodeFormat)
                            .submit(finalWidth, finalHeight)
                            .get();

                    if (!BitmapUtil2.isInvalid(bitmap)) {
                        // The PNG is written before the listener is posted, and the third
                        // onResponse argument is false to mark a fresh download rather than a
                        // local file.
                        compress(bitmap, localPath);

                        if (listener != null) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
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
                    // Catching Throwable also covers the ExecutionException and
                    // InterruptedException that get can throw; the cause is wrapped in a new
                    // Exception for the listener.
                    LOG.e(e);

                    if (listener != null) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(new Exception(e), picUrl, null);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 获取bitmap
     * @param resourceId
     * @param listener
     * @param width
     * @param height
     * @param config
     */
    @VersionCode(79000)
    public void get(int resourceId, final ZyImageLoaderListener listener, int width, int height, Bitmap.Config config) {

        // The model handed to buildSimpleTarget is the Integer resource id, not a String, so the
        // listener receives an empty string as its url.
        if (width <= 0) {
            width = SIZE_ORIGINAL;
        }

        if (height <= 0) {
            height = SIZE_ORIGINAL;
        }

        DecodeFormat decodeFormat = getDecodeFormat(config);

        SimpleTarget target = buildSimpleTarget(listener, resourceId);
        getRequestManager()
                .asBitmap()
                .override(width, height)
                .load(resourceId)
                .format(decodeFormat)
                .dontAnimate()
                .into(target);
    }

    /**
     * 图片下载
     * @param picUrl 图片原地址
     * @param localPath 图片存放地址
     * @param listener callback回调
     * @param width 设置Bitmap解码时 最终图片宽
     * @param height 设置Bitmap解码时 最终图片高
     * @param config 解码设置
     */
    @VersionCode(7430000)
    public void downloadImage(final String picUrl, final String localPath, GlideLoadListener<File> listener, int width, int height, final Bitmap.Config config) {
        if (StringUtil.isEmpty(picUrl) || StringUtil.isEmpty(localPath)) return;

        if (width <= 0) {
            width = SIZE_ORIGINAL;
        }

        if (height <= 0) {
            height = SIZE_ORIGINAL;
        }

        final int finalWidth = width;
        final int finalHeight = height;
        final GlideLoadListener<File> finalListener = listener;
        // asFile makes Glide fetch the source into its disk cache and return that cached file,
        // which is then copied to localPath; no bitmap is decoded or re-encoded on this path.
        Glide.with(PluginRely.getAppContext())
                .asFile()
                .load(picUrl)
                .format(getDecodeFormat(config))
                .addListener(new RequestListener<File>() {
                    @Override
                    public boolean onLoadFailed(@Nullable final GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        // Callbacks reach the listener through IreaderApplication.post rather than
                        // being called directly from this Glide callback.
                        if (null != finalListener) {
                            IreaderApplication.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    finalListener.onError(e, picUrl);
                                }
                            });
                        }
                        // Returning false lets Glide go on to notify the target, so the submitted
                        // FutureTarget still completes with the failure.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        boolean isSuccess = false;
                        // FILE.copy returning -1 is treated as failure; any other return value
                        // counts as a successful copy.
                        if (-1 != FILE.copy(resource.getAbsolutePath(), localPath)) {
                            isSuccess = true;
                        }

                        if (null != finalListener) {
                            if (isSuccess) {
                                IreaderApplication.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The listener receives Glide's cached file, not the copy
                                        // at localPath.
                                        finalListener.onResponse(resource, picUrl, false);
                                    }
                                });
                            } else {
                                IreaderApplication.getInstance().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalListener.onError(new Exception("glide file copy fail"), picUrl);
                                    }
                                });
                            }
                        }
                        return false;
                    }
                })
                .submit(finalWidth, finalHeight);
    }

    /**
     * 图片下载
     * @param picUrl 图片原地址
     * @param localPath 图片存放地址
     * @param width 设置Bitmap解码时 最终图片宽
     * @param height 设置Bitmap解码时 最终图片高
     * @param config 解码设置
     */
    @VersionCode(79000)
    public void downloadImage(final String picUrl, final String localPath, int width, int height, Bitmap.Config config) {
        // Same file download and copy as the listener form but with no callbacks, so the caller is
        // not told whether the load or the copy succeeded.
        if (StringUtil.isEmpty(picUrl) || StringUtil.isEmpty(localPath)) return;

        if (width <= 0) {
            width = SIZE_ORIGINAL;
        }

        if (height <= 0) {
            height = SIZE_ORIGINAL;
        }

        final int finalWidth = width;
        final int finalHeight = height;
        Glide.with(PluginRely.getAppContext())
                .asFile()
                .load(picUrl)
                .format(getDecodeFormat(config))
                .addListener(new RequestListener<File>() {
                    // Both callbacks return false, so Glide completes the request normally after
                    // them.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                        FILE.copy(resource.getAbsolutePath(), localPath);
                        return false;
                    }
                })
                .submit(finalWidth, finalHeight);
    }

    /**
     * Uri form of the callback load; as with the resource id, the model is not a String, so the
     * listener receives an empty url on success.
     */
    @VersionCode(79000)
    public void get(Uri uri, final ZyImageLoaderListener listener, int width, int height, Bitmap.Config config) {

        if (width <= 0) {
            width = SIZE_ORIGINAL;
        }

        if (height <= 0) {
            height = SIZE_ORIGINAL;
        }

        DecodeFormat decodeFormat = getDecodeFormat(config);

        SimpleTarget target = buildSimpleTarget(listener, uri);
        getRequestManager()
                .asBitmap()
                .load(uri)
                .format(decodeFormat)
                .dontAnimate()
                .override(width, height)
                .into(target);
    }

    /**
     * Writes bitmap to path as PNG; PNG is lossless, so Android ignores the quality value 100. An
     * invalid bitmap returns before path is touched.
     */
    private void compress(Bitmap bitmap, String path) {
        BufferedOutputStream bos = null;
        try {
            if (BitmapUtil2.isInvalid(bitmap))
                return;

            FILE.createEmptyFile(path);
            bos = new BufferedOutputStream(new FileOutputStream(path));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        } catch (Exception e) {

        } finally {
            // The stream is closed in finally whether or not the write succeeded; exceptions from
            // opening or writing are dropped inside this method.
            FILE.close(bos);
        }
    }

    /**
     * Maps a Bitmap.Config to a DecodeFormat preference: ALPHA_8, ARGB_4444 and ARGB_8888 give
     * PREFER_ARGB_8888, RGB_565 gives PREFER_RGB_565, and null gives PREFER_RGB_565 as well.
     */
    @VersionCode(79000)
    private DecodeFormat getDecodeFormat(Bitmap.Config config) {
        DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
        if (null != config) {
            switch (config) {
                case ALPHA_8:
                case ARGB_4444:
                case ARGB_8888: {
                    decodeFormat = DecodeFormat.PREFER_ARGB_8888;
                    break;
                }

                case RGB_565: {
                    decodeFormat = DecodeFormat.PREFER_RGB_565;
                    break;
                }

                // Any other enum value keeps the RGB_565 default set above.
                default: {
                    break;
                }
            }
        }
        return decodeFormat;
    }

    /**
     * Adapts Glide's RequestListener callbacks to ZyImageLoaderListener for callers that attach it
     * to their own request; the third onResponse argument is true only when the bitmap came from
     * Glide's memory cache.
     */
    @VersionCode(7400000)
    public static RequestListener<Bitmap> buildDefaultListener(final ZyImageLoaderListener listener) {
        return new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                if (null != listener) {
                    String url = null;
                    // A non-String model, such as a Uri or resource id, reports a null url here
                    // but an empty url on success.
                    if (model instanceof String) {
                        url = (String) model;
                    }
                    listener.onError(e, url, null);
                }
                // Returning false lets Glide go on to the target's onLoadFailed, for example to
                // show an error drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                if (null != listener) {
                    if (model instanceof String) {
                        listener.onResponse(resource, (String)model, dataSource == DataSource.MEMORY_CACHE);
                    } else {
                        listener.onResponse(resource, "", dataSource == DataSource.MEMORY_CACHE);
                    }
                }
                // Returning true tells Glide the resource is handled, so the target's
                // onResourceReady is not called and Glide does not set the bitmap on it.
                return true;
            }
        };
    }

    /**
     * Every get overload builds its request from this application-context manager, while the
     * download methods call Glide.with on PluginRely's context instead.
     */
    @VersionCode(7400000)
    public static RequestManager getRequestManager() {
        return Glide.with(APP.getAppContext());
    }

    /**
     * Builds a target with no view, so the bitmap reaches only listener; model serves only to
     * report a String url back, and a non-String model reports an empty url on success and null on
     * failure.
     */
    @Deprecated
    @VersionCode(7410000)
    public static SimpleTarget<Bitmap> buildSimpleTarget(final ZyImageLoaderListener listener, final Object model) {
        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // Glide 4.9.0 tells a target neither model nor isFirstResource; these requests have no
                // thumbnail or error request, so Glide's isFirstResource is true for their one resource.
                boolean isFirstResource = true;
                if (listener != null) {
                    if (model instanceof String) {
                        listener.onResponse(resource, (String)model, isFirstResource);
                    } else {
                        listener.onResponse(resource, "", isFirstResource);
                    }
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (listener != null) {
                    String url = null;
                    if (model instanceof String) {
                        url = (String) model;
                    }
                    // The errorDrawable Glide passes in, which is null when the request set no
                    // error image, is forwarded to the listener with a generic exception, since a
                    // target receives no GlideException.
                    listener.onError(new Exception("onLoadFailed"), url, errorDrawable);
                }
            }

            // Clearing only defers to the base class; the listener is not told when the load is
            // cleared.
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                super.onLoadCleared(placeholder);
            }
        };
        return target;
    }

    /**
     * Delegates with placeholderId 0, which Glide treats as no placeholder resource, and no error
     * drawable.
     */
    @VersionCode(7400000)
    public <T extends View> void get(BitmapCustomViewTarget7400<T> target, String picUrl, int width, int height, Bitmap.Config config) {
        get(target, picUrl, width, height, 0, null, config);
    }

    /**
     * Missing dimensions become UNSET as in the ImageView overloads, and the bitmap is delivered
     * into the caller's own BitmapCustomViewTarget7400 rather than a wrapper built here.
     */
    @VersionCode(7400000)
    public <T extends View> void get(BitmapCustomViewTarget7400<T> target, String picUrl, int width, int height, int placeholderId, Drawable errorDrawable, Bitmap.Config config) {
        if (StringUtil.isEmpty(picUrl) || target == null) return;

        if (width <= 0) {
            width = UNSET;
        }

        if (height <= 0) {
            height = UNSET;
        }

        DecodeFormat decodeFormat = getDecodeFormat(config);
        getRequestManager()
          .asBitmap()
          .load(picUrl)
          .placeholder(placeholderId)
          .error(errorDrawable)
          .override(width, height)
          .format(decodeFormat)
          .dontAnimate()
          .into(target);
    }


}
