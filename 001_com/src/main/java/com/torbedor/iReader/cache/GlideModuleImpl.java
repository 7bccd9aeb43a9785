/*
 * Configures Glide. Bitmaps decode preferring RGB_565, and the disk cache lives in the app cache
 * directory with a fixed size limit. GlideUrl loads go through an OkHttp-backed model loader that
 * uses the shared client from OkHttpClientProvider.
 */
package com.torbedor.iReader.cache;

import android.content.Context;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.glide.Glide;
import com.torbedor.iReader.cache.glide.GlideBuilder;
import com.torbedor.iReader.cache.glide.load.DecodeFormat;
import com.torbedor.iReader.cache.glide.load.engine.cache.DiskLruCacheFactory;
import com.torbedor.iReader.cache.glide.load.model.GlideUrl;
import com.torbedor.iReader.cache.glide.module.GlideModule;
import com.torbedor.iReader.reject.VersionCode;

import java.io.InputStream;

import okhttp3.OkHttpClient;

@VersionCode(710000)
public class GlideModuleImpl implements GlideModule {

    /**
     * 512 * 512 * 1000 = 262,144,000 bytes, about 250 MB of disk cache.
     */
    private static final int DISK_CACHE_SIZE = 512 * 512 * 1000;

    public GlideModuleImpl() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // RGB_565 uses two bytes per pixel, half of ARGB_8888, at the cost of transparency.
        builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
        builder.setDiskCache(new DiskLruCacheFactory(PATH.getCacheDir(), DISK_CACHE_SIZE));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        OkHttpClient client = OkHttpClientProvider.getClient();
        // Maps GlideUrl to InputStream, so Glide's network fetches use the same OkHttp client
        // settings as the rest of the app.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpModelLoader.OkHttpModelLoaderFactory(client));
    }
}
