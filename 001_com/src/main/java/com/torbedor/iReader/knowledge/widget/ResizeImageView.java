package com.torbedor.iReader.knowledge.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.cache.VolleyLoader;

/**
 * Draws one bitmap stretched to the full width it is given, with its height derived from the
 * bitmap's aspect ratio. The source and destination rects are filled in onMeasure and reused in
 * onDraw, so drawing depends on a measure having run after the bitmap was set. Both setters
 * request a new layout for that reason. A null or recycled bitmap makes the view behave like a
 * plain View.
 */
public class ResizeImageView extends View
{
    private Bitmap bitmap;
    private Rect srcRect;
    private RectF dstRect;

    public ResizeImageView(Context context)
    {
        this(context, null);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public ResizeImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public ResizeImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initRects(context);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    private void initRects(Context context)
    {
        srcRect = new Rect();
        dstRect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (hasBitmap())
        {
            srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height keeps the bitmap's ratio, e.g. a 400×200 bitmap at width 1080 gives 200 ×
            // 1080 / 400 = 540. The width spec's size is used whatever its mode.
            int height = (int) (srcRect.height() * 1.0f * width / srcRect.width());

            dstRect.set(0, 0, width, height);

            setMeasuredDimension(width, height);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (hasBitmap())
        {
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        }
        else
        {
            super.onDraw(canvas);
        }
    }

    public void setImageResId(int resId)
    {
        // Ids of zero or less are ignored and leave the current bitmap as it is.
        if (resId > 0)
        {
            // The loaded bitmap replaces the current one even when the loader returns nothing; a
            // new layout is then requested only for a usable bitmap.
            bitmap = VolleyLoader.getInstance().get(getContext(), resId);

            if (hasBitmap())
            {
                requestLayout();
                invalidate();
            }
        }
    }

    public void setImageBmp(Bitmap bitmap)
    {
        this.bitmap = bitmap;

        if (hasBitmap())
        {
            requestLayout();
            invalidate();
        }
    }

    private boolean hasBitmap()
    {
        // A recycled bitmap counts as absent, so it is neither measured nor drawn.
        return bitmap != null && !bitmap.isRecycled();
    }
}
