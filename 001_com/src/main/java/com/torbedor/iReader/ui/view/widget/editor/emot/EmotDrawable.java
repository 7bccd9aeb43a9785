/*
 * Draws an emoticon inside text by wrapping a second BitmapDrawable, whose bitmap comes from the
 * image cache or, when the cache has none, from a network fetch. The constructor parses the
 * save-format string and calls loadBitmap, which sets the size and looks up the cached bitmap. On
 * a miss, fetchEmotImage posts the request to the current handler. A matching response goes
 * through updateBitmap and then notifies the softly held callback. draw paints the inner bitmap
 * over this drawable's own bounds, with the stored color filter.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.lang.ref.SoftReference;

public class EmotDrawable extends BitmapDrawable {

    /**
     * Held softly so the callback can be reclaimed under memory pressure; every use checks get()
     * for null.
     */
    private SoftReference<EmotSpan.InvalidateCallback> callback;
    /**
     * Holds the actual bitmap: empty while a fetch is pending, and null after updateBitmap
     * receives an unusable bitmap.
     */
    private BitmapDrawable drawable;
    private ColorFilter colorFilter;
    private ZyEditorHelper.EmotSaveFormat saveFormat;

    public EmotDrawable(String saveFormatStr) {
        super();
        saveFormat = ZyEditorHelper.getEmotSaveFormat(saveFormatStr);
        loadBitmap();
    }

    public void setEmotCallback(EmotSpan.InvalidateCallback callback) {
        // A null callback is ignored and any earlier one is kept.
        if (callback != null) {
            this.callback = new SoftReference<EmotSpan.InvalidateCallback>(callback);
        }
    }

    private void loadBitmap() {
        // Without a save format, the bounds stay unset and drawable stays null, so draw adds
        // nothing.
        if (saveFormat == null) {
            return;
        }
        // A 96 by 60 format gives 32 by 20 dip before conversion to pixels; integer division drops
        // remainders, so a width of 100 gives 33.
        setBounds(0, 0, Util.dipToPixel2(APP.getAppContext(), saveFormat.width / 3), Util.dipToPixel2(APP.getAppContext(), saveFormat.height / 3));
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), ZyEditorHelper.getEmotIconPath(saveFormat.emotId));
        // A recycled cached bitmap is treated as missing and fetched again.
        if (bitmap == null || bitmap.isRecycled()) {
            // The empty drawable has no bitmap, so draw returns early until the fetch delivers
            // one.
            drawable = new BitmapDrawable();
            fetchEmotImage();
        } else {
            drawable = new BitmapDrawable(bitmap);
        }
    }

    private void fetchEmotImage() {
        final String url = URL.appendURLParam(URL.URL_EDITOR_EMOT_IMG + saveFormat.emotId);
        final String path = ZyEditorHelper.getEmotIconPath(saveFormat.emotId);
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                VolleyLoader.getInstance().get(url, path, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isFromCache) {
                        // The cache-key check accepts only a response for this emot's path; null
                        // or recycled bitmaps are dropped.
                        if (response.mBitmap != null && !response.mBitmap.isRecycled() && response.mCacheKey.equalsIgnoreCase(path)) {
                            updateBitmap(response.mBitmap);
                            // Lets the host view redraw now that the bitmap has arrived.
                            if (callback != null && callback.get() != null) {
                                callback.get().invalidateDrawable(EmotDrawable.this);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                });
            }
        });
    }

    private void updateBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            // A null inner drawable makes draw skip the bitmap.
            drawable = null;
            return;
        }
        drawable = new BitmapDrawable(bitmap);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (drawable == null || drawable.getBitmap() == null || drawable.getBitmap().isRecycled()) {
            return;
        }
        drawable.setColorFilter(colorFilter);
        // Copying the bounds on each draw means later setBounds calls, such as EmotSpan's scaling,
        // also resize the bitmap.
        drawable.setBounds(getBounds());
        drawable.draw(canvas);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter is only stored, not passed to the superclass; draw applies it to the inner
        // drawable.
        this.colorFilter = cf;
    }

}
