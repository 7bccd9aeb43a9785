/*
 * Draws its bounds as a rounded rectangle with a 3 dp corner radius. It fills first and then
 * strokes the frame on top with the same paint, so each draw sets the paint's style and colour
 * again.
 */
package com.torbedor.iReader.ui.general;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** A rounded rectangle filled with one colour (0: no fill), with an optional one-pixel frame. */
public class RoundRectDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Uses the system display density rather than a context's, computed once per drawable.
     */
    private final float radius = 3 * Resources.getSystem().getDisplayMetrics().density;
    private final int color;
    private int frameColor;
    private boolean hasFrame;

    public RoundRectDrawable(int color) {
        this.color = color;
    }

    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
        invalidateSelf();
    }

    public void setHasFrame(boolean hasFrame) {
        this.hasFrame = hasFrame;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        // A colour of 0 is fully transparent, so skipping the fill gives the same picture.
        if (color != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        if (hasFrame) {
            // A 1-pixel stroke is centred on its path; insetting by half a pixel keeps the whole
            // frame inside the bounds.
            rect.inset(0.5f, 0.5f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(frameColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners stay transparent whatever the colour.
        return PixelFormat.TRANSLUCENT;
    }
}
