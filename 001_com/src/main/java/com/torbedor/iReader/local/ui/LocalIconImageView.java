/*
 * Shows a book cover icon with the default cover as its image and draws a loaded cover bitmap over
 * it. setSrcBitmapPath sets the default image first, loads the file at the default cover's size
 * and keeps it as the overlay; onDraw paints that overlay into the canvas clip area.
 */
package com.torbedor.iReader.local.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.Util;

public class LocalIconImageView extends ImageView {
    private Bitmap bitmap;
    private Rect bounds;

    public boolean loaded;

    public LocalIconImageView(Context context) {
        super(context);
        initBounds(context);
    }

    public LocalIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBounds(context);
    }

    public LocalIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBounds(context);
    }

    /**
     * Source rectangle for the overlay: the default cover's size, shifted 2dp right and
     * narrowInset down, so a strip along the bitmap's left and top edges is not drawn.
     */
    private void initBounds(Context context) {
        Bitmap icon = VolleyLoader.getInstance().get(getContext(), R.drawable.cover_default_new);
        bounds = new Rect();
        bounds.left = Util.dipToPixel2(getContext(), 2);
        bounds.top = BookCoverDrawable.narrowInset;
        bounds.right = bounds.left + icon.getWidth();
        bounds.bottom = bounds.top + icon.getHeight();
    }

    public void setSrcBitmap(int resId) {
        if (this.bitmap != null && !this.bitmap.isRecycled())
            this.bitmap.recycle();

        setImageBitmap(VolleyLoader.getInstance().get(getContext(), resId));

        invalidate();
    }

    public void setSrcBitmapPath(String path) {
        loaded = false;

        Bitmap icon = VolleyLoader.getInstance().get(getContext(), R.drawable.cover_default_new);
        setImageBitmap(icon);
        // Requested at the default cover's size so it matches the source rectangle built in
        // initBounds.
        Bitmap bitmap = VolleyLoader.getInstance().get(path, icon.getWidth(), icon.getHeight());

        // An invalid result clears the earlier overlay, if any.
        this.bitmap = BitmapUtil2.isInvalid(bitmap) ? null : bitmap;
        postInvalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Stretches the bounds area of the overlay to fill the clip rectangle, covering the
        // default image drawn by super.onDraw.
        if (this.bitmap != null && !this.bitmap.isRecycled())
            canvas.drawBitmap(this.bitmap, bounds, canvas.getClipBounds(), null);
    }

    public void clearState() {
    }

}
