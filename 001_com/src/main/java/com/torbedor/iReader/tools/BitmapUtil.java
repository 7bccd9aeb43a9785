/*
 * Bitmap helpers whose validity checks and stream decoding forward to BitmapUtil2, plus a
 * screenshot of a scroll view's full content, saving into the system media store, and corner
 * rounding. captureView and toRoundCorner each allocate a new bitmap that the caller owns.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;

/**
 * 位图: 判空, 解码, 圆角
 */
public class BitmapUtil {

    public static boolean isInvalid(Bitmap bitmap) {
        return BitmapUtil2.isRecycled(bitmap);
    }

    public static boolean isBitmapInvalid(Bitmap bitmap) {
        return BitmapUtil2.isRecycled(bitmap);
    }

    public static Bitmap decodeStream(InputStream in, BitmapFactory.Options options) {
        return BitmapUtil2.decodeStream(in, options);
    }

    /** 滚动视图的全部内容截图 */
    public static Bitmap captureView(android.widget.ScrollView scrollView) {
        // The summed child height covers content scrolled out of view, which the ScrollView's own
        // height would miss.
        int height = 0;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            height += scrollView.getChildAt(i).getHeight();
        }
        if (scrollView.getWidth() <= 0 || height <= 0) return null;
        // RGB_565 uses half the memory of ARGB_8888 but keeps no alpha.
        Bitmap bitmap = Bitmap.createBitmap(scrollView.getWidth(), height, Bitmap.Config.RGB_565);
        scrollView.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** 存入系统相册 */
    public static boolean saveBitmap(android.content.Context context, Bitmap bitmap) {
        if (isInvalid(bitmap)) return false;
        // insertImage gives the new item's uri string, or null on failure, which becomes the
        // boolean result.
        String uri = android.provider.MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "screenshot_" + System.currentTimeMillis(), null);
        return uri != null;
    }

    /** 圆角图 */
    public static Bitmap toRoundCorner(Bitmap bitmap, int radius) {
        if (isInvalid(bitmap)) return bitmap;
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rect is drawn first as a mask; SRC_IN then keeps source pixels only where
        // the mask is opaque, so the corners come out transparent.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
