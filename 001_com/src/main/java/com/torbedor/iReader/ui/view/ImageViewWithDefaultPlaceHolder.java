/*
 * Holds one child ImageView for a remotely loaded image and, until a valid bitmap arrives, paints
 * a filled rectangle with a centred default bitmap on top. loadImage fixes the height at 125 dp
 * while the request is pending. A successful response switches the height back to wrap content,
 * stores the bitmap and shows the child. dispatchDraw checks loadedBitmap on every draw, so an
 * error or an invalid bitmap brings the placeholder back.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.Util;

import com.torbedor.iReader.tools.BitmapUtil;

public class ImageViewWithDefaultPlaceHolder extends LinearLayout {

    public Paint fillPaint;
    public ImageView imageView;
    /**
     * Null until onResponse runs; onError sets it back to null.
     */
    public Bitmap loadedBitmap;
    public Bitmap defaultBitmap;
    public PaintFlagsDrawFilter drawFilter;


    public ImageViewWithDefaultPlaceHolder(Context context) {
        super(context);
        initViews(context);
    }

    public ImageViewWithDefaultPlaceHolder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ImageViewWithDefaultPlaceHolder(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xfff8f8f8);
        // Loaded once per view; if it is invalid, drawPlaceholder draws only the fill.
        defaultBitmap = VolleyLoader.getInstance().get(context, R.drawable.banner_default);
        // Adds anti-aliasing and bitmap filtering to the canvas while the placeholder is drawn.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        imageView = new ImageView(context);
        // Hidden until an image arrives; adjustViewBounds with a match-parent width lets its
        // height follow the image's aspect ratio.
        imageView.setVisibility(GONE);
        imageView.setAdjustViewBounds(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(layoutParams);
        addView(imageView);
    }

    /**
     * getLayoutParams must already return a LinearLayout.LayoutParams, so the view needs a
     * LinearLayout parent before loadImage is called.
     */
    private void applyLayoutHeight(int height){
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = height;
        setLayoutParams(layoutParams);
    }

    /**
     * Centres the default bitmap. Example: in a 720x250 px view, a 200x100 bitmap is drawn at left
     * 260, top 75.
     */
    private void drawPlaceholder(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        canvas.save();
        canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        if (!BitmapUtil.isInvalid(defaultBitmap)) {
            canvas.drawBitmap(defaultBitmap, getWidth() / 2f - defaultBitmap.getWidth() / 2f, getHeight() / 2f - defaultBitmap.getHeight() / 2f, null);
        }
        canvas.restore();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the placeholder covers them.
        super.dispatchDraw(canvas);
        if (loadedBitmap == null || BitmapUtil.isInvalid(loadedBitmap)) {
            imageView.setVisibility(GONE);
            drawPlaceholder(canvas);
        }
    }

    public void loadImage(String path) {
        // The fixed height gives the placeholder room while the request runs.
        applyLayoutHeight(Util.dipToPixel2(125));
        ZyImageLoader.getInstance().get(path, new ZyImageLoaderListener() {
            @Override
            public void onError(Exception e, String str, Drawable drawable) {
                // The height stays at 125 dp, and the next draw shows the placeholder.
                loadedBitmap = null;
            }

            @Override
            public void onResponse(Bitmap bitmap, String str, boolean immediate) {
                // Wrap content lets the view take the loaded image's height.
                applyLayoutHeight(LayoutParams.WRAP_CONTENT);
                loadedBitmap = bitmap;
                imageView.setVisibility(VISIBLE);
                imageView.setImageBitmap(loadedBitmap);
            }
        }, 0, 0);
    }
}
