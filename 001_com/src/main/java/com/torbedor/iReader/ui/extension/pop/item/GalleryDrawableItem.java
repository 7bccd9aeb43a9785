/*
 * An ImageView that paints an optional background and an optional cover after its normal image,
 * both stretched to the clip bounds. The background is either a bitmap id loaded through
 * VolleyLoader or a plain colour. A bitmap becomes a nine-patch when it carries a chunk. The cover
 * is loaded lazily from the theme when setCover(true) is called, and BaseGalleryAdapter.selectItem
 * calls setCover to mark the selected item.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.ImageView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;

@SuppressLint("ViewConstructor")
public class GalleryDrawableItem extends ImageView {

    private int rectColor = 0;

    private Drawable backgroundDrawable;
    private Paint borderPaint;

    protected int coverId = -1;
    private Drawable coverDrawable;

    public GalleryDrawableItem(Context context, int itemRectId, int coverId) {
        super(context);

        this.coverId = coverId;

        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.transparent));
        borderPaint.setStyle(Paint.Style.STROKE);

        loadBackground(itemRectId);

        this.rectColor = 0;
    }

    /**
     * The boolean is not read. It only tells this colour-taking constructor apart from the one
     * that takes a resource id.
     */
    public GalleryDrawableItem(Context context, int backgroundColor, int coverId, boolean unused) {
        super(context);

        this.coverId = coverId;

        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.transparent));
        borderPaint.setStyle(Paint.Style.STROKE);

        setColorBackground(backgroundColor);

        this.rectColor = 0;
    }

    public void setRectColor(int color) {
        this.rectColor = color;
        borderPaint.setColor(rectColor);
        // An alpha of 100 out of 255 replaces the alpha of the given colour, making the border
        // partly see-through.
        borderPaint.setAlpha(100);
    }

    public void setColorBackground(int backgroundColor) {
        // A colour of 0 is treated as no background and leaves any earlier background drawable in
        // place.
        if (backgroundColor == 0) {
            return;
        }
        backgroundDrawable = new ColorDrawable(backgroundColor);
    }

    public void loadBackground(int backgroundId) {
        // An id of -1 means no background, which matches the adapters' unset ids.
        if (backgroundId == -1) {
            return;
        }
        
        final Bitmap loadedBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), backgroundId);
        
        byte[] chunk = loadedBitmap.getNinePatchChunk();
        if (chunk != null) {
            // The empty Rect gives the nine-patch no padding.
            backgroundDrawable = new NinePatchDrawable(loadedBitmap, chunk, new Rect(), "XML 9-patch");
        } else {
            backgroundDrawable = new BitmapDrawable(loadedBitmap);
        }
    }

    public void setCover(boolean cover) {
        if (cover) {
            // The cover is loaded once and then reused. The theme's drawable is preferred, with
            // the plain resource as fallback. setCover(false) drops the cover, so the next select
            // loads it again.
            if (coverDrawable == null && coverId != -1) {
                coverDrawable = APP.mITheme.theme(coverId);
                if(coverDrawable == null){
                    coverDrawable = this.getResources().getDrawable(coverId);
                }
            }
            
        } else {
            coverDrawable = null;
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Order of drawing: the ImageView's own image comes first, then the background and the
        // cover are painted over it.
        super.onDraw(canvas);

        final Rect bounds = canvas.getClipBounds();
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(bounds);
            backgroundDrawable.draw(canvas);
        }
        if (coverDrawable != null) {
            coverDrawable.setBounds(bounds);
            coverDrawable.draw(canvas);
        }
    }
}
