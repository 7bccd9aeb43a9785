/*
 * Renders a QR code with zxing into an ARGB bitmap. The encoder's BitMatrix is mapped to a pixel
 * array and drawn over an optional stretched background image, and then an optional logo is scaled
 * into the centre. createQrBitmap fixes a white background and the H error-correction level, which
 * has the most redundancy for the area the logo covers, and can also save the result through
 * BitmapUtil2.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码图片 (zxing)
 */
public class QRCodeUtil {

    /** 白底 color 色的二维码, 中间可放 logo, savePath 不空时另存 */
    public static Bitmap createQrBitmap(String content, int width, int height, int color, Bitmap logo, String savePath) {
        Bitmap bitmap = createQRCodeBitmap(content, width, height, Color.WHITE, color, logo, null, ErrorCorrectionLevel.H);
        if (bitmap != null && savePath != null) {
            BitmapUtil2.saveBitmap(bitmap, savePath);
        }
        return bitmap;
    }

    /** bgColor 底 (backPath 的图存在时以它为底) fgColor 色的二维码, 中间可放 logo */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, int bgColor, int fgColor, Bitmap logo,
                                           String backPath, ErrorCorrectionLevel level) {
        // null content or a non-positive size returns null before any encoding.
        if (content == null || width <= 0 || height <= 0) return null;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A null level falls back to M. MARGIN 1 keeps only a one-module quiet zone inside the
            // requested size, instead of the wider default.
            hints.put(EncodeHintType.ERROR_CORRECTION, level == null ? ErrorCorrectionLevel.M : level);
            hints.put(EncodeHintType.MARGIN, 1);
            // Because the target width and height are passed, QRCodeWriter scales the modules
            // itself, and the matrix is read one cell per pixel below.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            Bitmap background = backPath == null ? null : BitmapUtil2.decodeFile(backPath, null);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // When a background image exists, light cells become transparent so the image
                    // shows through; otherwise they take bgColor.
                    pixels[y * width + x] = matrix.get(x, y) ? fgColor : (background != null ? Color.TRANSPARENT : bgColor);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            if (background != null) {
                canvas.drawBitmap(background, null, new Rect(0, 0, width, height), null);
                // The background is stretched over the whole bitmap and recycled right after this
                // single draw.
                background.recycle();
            }
            canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0, 0, new Paint());
            if (logo != null && !logo.isRecycled()) {
                // The logo takes a fifth of the shorter side and is centred. For 500 by 400 that
                // is 80 px square at (210, 160).
                int size = Math.min(width, height) / 5;
                int left = (width - size) / 2;
                int top = (height - size) / 2;
                canvas.drawBitmap(logo, null, new Rect(left, top, left + size, top + size), null);
            }
            return bitmap;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}
