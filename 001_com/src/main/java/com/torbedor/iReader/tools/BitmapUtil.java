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

    /** 圆角图 */
    public static Bitmap toRoundCorner(Bitmap bitmap, int radius) {
        if (isInvalid(bitmap)) return bitmap;
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
