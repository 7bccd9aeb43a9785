/*
 * The bitmap toolkit the other bitmap classes forward to: null-or-recycled checks, decoding from
 * file, stream or URL with OutOfMemoryError turned into null, saving and re-encoding to files,
 * shrinking, drawing text and reading-page backgrounds, and default covers and format badges.
 * Covers and badges are drawn once per format type and cached in two static SparseArrays that are
 * touched only under the class lock; a cached bitmap that was recycled is drawn again on the next
 * request. Format names come from ReadConfigHelper.getFileTypeName, and colors are picked from
 * COVER_COLORS by the absolute type modulo its length.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import app.reader.helper.ReadConfigHelper;

/**
 * 位图: 判空/回收, 解码, 存文件, 缩放, 视图截图, 默认封面与格式标签
 */
public class BitmapUtil2 {

    /** 默认封面的底色, 按书的格式区分 */
    private static final int[] COVER_COLORS = {0xFF5B8DB8, 0xFF7BA05B, 0xFFB8865B, 0xFF8D5BB8, 0xFFB85B6E};
    /**
     * Default cover size in pixels; the cover's text size and position are derived from it.
     */
    private static final int COVER_WIDTH = 180;
    private static final int COVER_HEIGHT = 240;

    /**
     * Keyed by format type; the returned bitmaps are shared, so recycling one affects every holder
     * until the next request draws it again.
     */
    private static final SparseArray<Bitmap> sCovers = new SparseArray<>();
    private static final SparseArray<Bitmap> sTypeIcons = new SparseArray<>();

    // ---------------- 判空 ----------------

    public static boolean isRecycled(Bitmap bitmap) {
        // The single check behind every alias in this class and in the other bitmap classes.
        return bitmap == null || bitmap.isRecycled();
    }

    public static boolean isRecycle(Bitmap bitmap) {
        return isRecycled(bitmap);
    }

    public static boolean isInvalid(Bitmap bitmap) {
        return isRecycled(bitmap);
    }

    public static boolean isBitmapEmpty(Bitmap bitmap) {
        return isRecycled(bitmap);
    }

    public static boolean isBitmapInvalid(Bitmap bitmap) {
        return isRecycled(bitmap);
    }

    public static boolean isNullOrRecycled(Bitmap bitmap) {
        return isRecycled(bitmap);
    }

    public static boolean isInvalidBitmap(Bitmap bitmap) {
        return isRecycled(bitmap);
    }

    public static boolean isEmpty(Bitmap bitmap) {
        return isRecycled(bitmap);
    }

    public static boolean isBitmapValid(Bitmap bitmap) {
        return !isRecycled(bitmap);
    }

    public static void recycle(Bitmap bitmap) {
        // Null and already recycled bitmaps are ignored, so this can be called without checks
        // during cleanup.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    // ---------------- 解码 ----------------

    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try {
            // A missing path gives null without calling the decoder, and an OutOfMemoryError from
            // a large image is caught and also reported as null.
            return FILE.isExist(path) ? BitmapFactory.decodeFile(path, options) : null;
        } catch (OutOfMemoryError e) {
            LOG.e(e);
            return null;
        }
    }

    public static Bitmap decodeBitmap(String path, BitmapFactory.Options options) {
        return decodeFile(path, options);
    }

    public static Bitmap decodeStream(InputStream in, BitmapFactory.Options options) {
        try {
            // Null options decodes at full size with the default settings.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (OutOfMemoryError e) {
            LOG.e(e);
            return null;
        }
    }

    /** 从网址下载位图 */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new java.net.URL(url).openConnection();
            // 15 seconds each for connect and read, so a stalled server ends in null instead of
            // blocking indefinitely.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            in = conn.getInputStream();
            return decodeStream(in, null);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            // The stream and the connection are released on every path, including a successful
            // return.
            Util.close(in);
            if (conn != null) conn.disconnect();
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        // A BitmapDrawable gives its own bitmap, not a copy, so recycling the result also affects
        // the drawable.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // Drawables with no intrinsic size report -1, and clamping to 1 keeps createBitmap from
        // rejecting the size.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** 视图的截图 */
    public static Bitmap getViewBitmap(View view) {
        // A view that has not been laid out yet has zero size and gives null.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        } catch (OutOfMemoryError e) {
            LOG.e(e);
            return null;
        }
    }

    // ---------------- 保存 ----------------

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (isRecycled(bitmap) || path == null) return false;
        FileOutputStream out = null;
        try {
            // FILE.createDirWithFile runs before the stream is opened on path.
            FILE.createDirWithFile(path);
            out = new FileOutputStream(path);
            // The format follows the extension: only .png, in any case, gives PNG; anything else
            // is JPEG at quality 90, which keeps no alpha.
            Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, 90, out);
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            Util.close(out);
        }
    }

    public static boolean copyFile(String from, String to) {
        // FILE.copy signals failure with -1, and any other value counts as success.
        return FILE.copy(from, to) != -1;
    }

    /** 把图片文件 srcPath 重新编码存到 destPath */
    public static boolean saveBitmap(String srcPath, String destPath) {
        // A failed decode gives null, which saveBitmap rejects, so an unreadable source gives
        // false; the decoded bitmap is recycled in every case.
        Bitmap bitmap = decodeFile(srcPath, null);
        boolean ok = saveBitmap(bitmap, destPath);
        recycle(bitmap);
        return ok;
    }

    /** 转成 JPEG 字节; recycle 为 true 时回收原图 */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        if (isRecycled(bitmap)) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 JPEG; the recycle comes after compress, so the bytes are complete before the
        // pixels are released.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (recycle) bitmap.recycle();
        return out.toByteArray();
    }

    /** 图片缩到不超过 width x height 存到 destPath, 返回 destPath, 失败返回 null */
    public static String scaleImageToFile(Context context, String srcPath, String destPath, int height, int width) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        // A bounds-only decode leaves the sizes non-positive when the file is missing or is not an
        // image.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        // Sample doubles while the halved image still covers the target in both dimensions; e.g.
        // 3000x2000 into 800x600 accepts 1500x1000, rejects 750x500, and ends at sample 2.
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap src = decodeFile(srcPath, options);
        if (src == null) return null;
        // The min with 1 means an image already inside the bounds is never enlarged; e.g.
        // 1500x1000 into 800x600 takes min(0.533, 0.6), giving 800x533.
        float scale = Math.min(1f, Math.min(width * 1f / src.getWidth(), height * 1f / src.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(src, Math.max(1, (int) (src.getWidth() * scale)), Math.max(1, (int) (src.getHeight() * scale)), true);
        boolean ok = saveBitmap(scaled, destPath);
        // createScaledBitmap can give back the source itself when the size is unchanged, so scaled
        // is recycled only when it is a different object.
        if (scaled != src) scaled.recycle();
        src.recycle();
        return ok ? destPath : null;
    }

    public static String saveScaledBitmap(Context context, String srcPath, String destPath, int height, int width) throws IOException {
        return scaleImageToFile(context, srcPath, destPath, height, width);
    }

    // ---------------- 绘制 ----------------

    /** 文字排成宽 width 的图片 */
    public static Bitmap textToBitmap(String text, int bgColor, int textColor, int textSize, int borderColor, int width) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        // The padding equals the text size on every side, so the layout width is width minus twice
        // that, and never less than 1.
        int padding = textSize;
        StaticLayout layout = new StaticLayout(text == null ? "" : text, paint, Math.max(1, width - padding * 2), Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
        // The height follows the wrapped text: the layout height plus top and bottom padding.
        Bitmap bitmap = Bitmap.createBitmap(width, layout.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(borderColor);
        // The right and bottom edges are moved in by 1 so the stroke stays inside the bitmap.
        canvas.drawRect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1, border);
        canvas.translate(padding, padding);
        layout.draw(canvas);
        return bitmap;
    }

    /** 阅读页背景: 背景图 (路径 url) 铺满 rect, 边框色 brInt 画在 brRect, rect2 为内框 */
    public static Bitmap createBgBitmap(int width, int height, String url, int brInt, RectF brRect, RectF rect, RectF rect2) {
        // Clamped to at least 1x1, because createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (brRect != null) {
            paint.setColor(brInt);
            canvas.drawRect(brRect, paint);
        }
        // url is decoded as a local file path; a missing or undecodable file leaves only the
        // brRect fill.
        Bitmap bg = decodeFile(url, null);
        if (bg != null) {
            canvas.drawBitmap(bg, null, rect != null ? rect : new RectF(0, 0, width, height), null);
            bg.recycle();
        }
        if (rect2 != null) {
            paint.setStyle(Paint.Style.STROKE);
            // The inner frame uses brInt only when brRect was given; otherwise paint keeps its
            // default color.
            canvas.drawRect(rect2, paint);
        }
        return bitmap;
    }

    /** 纯色的阅读页背景: 底色, 光晕色, 边框 */
    public static Bitmap createBgBitmapWithColors(int width, int height, int bgColor, int glowColor, RectF bgRect, RectF glowRect, RectF borderRect) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(bgColor);
        // A null bgRect fills the whole bitmap.
        canvas.drawRect(bgRect != null ? bgRect : new RectF(0, 0, width, height), paint);
        if (glowRect != null) {
            paint.setColor(glowColor);
            canvas.drawRect(glowRect, paint);
        }
        if (borderRect != null) {
            paint.setStyle(Paint.Style.STROKE);
            // The border reuses glowColor and has no color of its own.
            paint.setColor(glowColor);
            canvas.drawRect(borderRect, paint);
        }
        return bitmap;
    }

    // ---------------- 默认封面 ----------------

    /** 书的格式名, 如 TXT, 作者不空时附在后面 */
    public static String getFormatLabel(int formatType, String author) {
        // e.g. type name "txt" with author "A" gives "TXT A"; a null or empty author gives just
        // "TXT".
        String label = ReadConfigHelper.getFileTypeName(formatType).toUpperCase();
        return author == null || author.length() == 0 ? label : label + " " + author;
    }

    /** 该格式的默认封面: 一块按格式着色的底, 写上格式名 */
    public static synchronized Bitmap getCoverForType(int type) {
        Bitmap cover = sCovers.get(type);
        // A missing or recycled entry is drawn again and replaces the cache slot.
        if (isRecycled(cover)) {
            cover = Bitmap.createBitmap(COVER_WIDTH, COVER_HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cover);
            // Math.abs maps negative types into the table; e.g. type 7 picks index 2, and type -3
            // picks index 3.
            canvas.drawColor(COVER_COLORS[Math.abs(type) % COVER_COLORS.length]);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(COVER_WIDTH / 6f);
            paint.setTextAlign(Paint.Align.CENTER);
            // The label is centered horizontally at 80% of the height, with a text size of one
            // sixth of the width (30 px).
            canvas.drawText(ReadConfigHelper.getFileTypeName(type).toUpperCase(), COVER_WIDTH / 2f, COVER_HEIGHT * 0.8f, paint);
            sCovers.put(type, cover);
        }
        return cover;
    }

    public static Bitmap getCoverByType(int type) {
        return getCoverForType(type);
    }

    public static Bitmap getDefaultCover(int type) {
        return getCoverForType(type);
    }

    /** 格式小标: 圆角底上写格式名 */
    public static synchronized Bitmap getBookTypeIcon(int type) {
        Bitmap icon = sTypeIcons.get(type);
        if (isRecycled(icon)) {
            String label = ReadConfigHelper.getFileTypeName(type).toUpperCase();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // 9 dp text with 3 dp padding; the width comes from the measured label, so badges
            // differ in width from type to type.
            paint.setTextSize(Util.dipToPixel2(9));
            int pad = Util.dipToPixel2(3);
            int w = (int) paint.measureText(label) + pad * 2;
            int h = (int) (paint.getTextSize() + pad * 2);
            icon = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            paint.setColor(COVER_COLORS[Math.abs(type) % COVER_COLORS.length]);
            canvas.drawRoundRect(new RectF(0, 0, w, h), pad, pad, paint);
            paint.setColor(Color.WHITE);
            // The baseline sits pad above the bottom and is raised by half the descent, so the
            // label sits near the middle vertically.
            canvas.drawText(label, pad, h - pad - paint.descent() / 2, paint);
            sTypeIcons.put(type, icon);
        }
        return icon;
    }
}
