/*
 * Static helpers for page bitmaps. The two getBitmapWH_BgGL overloads pass their arguments
 * unchanged to BitmapUtil2: one builds the background from a url string and the other from colour
 * ints. drawBookSideToBitmap stretches two nine-patch drawables onto a caller's canvas.
 * getBitmapWH allocates a blank bitmap and turns an out-of-memory failure into a null result.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.RectF;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil2;

public class BitmapMgr {

    public static final String suff = "/res/raw/";

    public BitmapMgr() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static Bitmap getBitmapWH_BgGL(int width, int height, String url,
                                             int brInt, RectF brRect, RectF rect, RectF rect2) {
        return BitmapUtil2.createBgBitmap(width, height, url, brInt, brRect, rect,
                rect2);
    }

    public static Bitmap getBitmapWH_BgGL(int width, int height, int mBackgroundInt,
                                          int mBackglowInt, RectF mBackgroundRect, RectF mBackglowRect,
                                          RectF mBorderRect) {

        return BitmapUtil2.createBgBitmapWithColors(width, height, mBackgroundInt,
                mBackglowInt, mBackgroundRect, mBackglowRect, mBorderRect);
    }

    /**
     * Each drawable is loaded through the VolleyLoader instance and drawn as a NinePatch, so it
     * must carry a nine-patch chunk. left_side is stretched into topRect and right_side into
     * botRect, and both go onto the same canvas.
     */
    public static void drawBookSideToBitmap(Canvas canvas, RectF topRect, RectF botRect) {
        Bitmap bitTopSrc = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.left_side);
        NinePatch np = new NinePatch(bitTopSrc, bitTopSrc.getNinePatchChunk(), null);
        np.draw(canvas, topRect);

        Bitmap bitBotSrc = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
        np = new NinePatch(bitBotSrc, bitBotSrc.getNinePatchChunk(), null);
        np.draw(canvas, botRect);
    }

    /**
     * Returns null instead of throwing when Bitmap.createBitmap runs out of memory, so callers
     * must check for null before using the result.
     */
    public static Bitmap getBitmapWH(int width, int height, Bitmap.Config config) {
        Bitmap ret = null;
        try {
            ret = Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {

        }
        return ret;

    }
}
