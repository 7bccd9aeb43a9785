/*
 * Checks bitmaps by delegating to BitmapUtil2, and loads a URL into an ImageView through Glide.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 图片: 判空, 加载网络图片到 ImageView
 */
public class ImageUtil {

    public static boolean isBitmapEmpty(Bitmap bitmap) {
        return BitmapUtil2.isRecycled(bitmap);
    }

    public static boolean isRecycle(Bitmap bitmap) {
        return BitmapUtil2.isRecycled(bitmap);
    }

    /** 加载 url 到 imageView, 加载中与失败时显示 placeholder */
    public static void loadImage(ImageView imageView, String url, Drawable placeholder) {
        if (imageView == null) return;
        // The same drawable shows while the image loads and if it fails. Glide.with uses the
        // view's context for the request.
        com.bumptech.glide.Glide.with(imageView.getContext()).load(url)
                .apply(new com.bumptech.glide.request.RequestOptions().placeholder(placeholder).error(placeholder))
                .into(imageView);
    }
}
