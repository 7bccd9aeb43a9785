/*
 * Places an EmotDrawable in text as a centered image span; getDrawable returns it instead of the
 * color drawable passed to the superclass. setVerticalAlignment shrinks the drawable's bounds to a
 * maximum size while keeping the aspect ratio. setEmotCallback forwards to the drawable, so a
 * bitmap that loads late can trigger a redraw. draw skips any span that would run past the
 * canvas's right edge.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import app.util.media.CenteredImageSpan;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

public class EmotSpan extends CenteredImageSpan {

    /**
     * Implemented by the host so an EmotDrawable can request a redraw once its bitmap arrives.
     */
    public interface InvalidateCallback {
        void invalidateDrawable(@NonNull Drawable who);
    }

    private EmotDrawable drawable;
    /**
     * One dip, computed once per class from the app context. It is set on both sides and counted
     * twice in draw's overflow check.
     */
    private static final int padding = Util.dipToPixel(APP.getAppContext(), 1);

    public EmotSpan(String saveFormat) {
        super(ZyEditorHelper.getEmotColorDrawable(), saveFormat, 0);
        drawable = new EmotDrawable(saveFormat);
        setPadding(padding, padding);
    }

    public void setEmotCallback(InvalidateCallback callback) {
        drawable.setEmotCallback(callback);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return super.getSize(paint, text, start, end, fm);
    }

    @Override
    public void setVerticalAlignment(int maxSize) {
        super.setVerticalAlignment(maxSize);
        if (drawable != null) {
            Rect oriRect = drawable.getBounds();
            int adjustHeight = 0;
            int adjustWidth;
            // A zero width returns early, which avoids dividing by zero below and leaves the
            // bounds unchanged.
            if (oriRect.width() == 0) {
                return;
            }
            // scale the emot bounds down to the span's maximum size, keeping the aspect ratio
            if (oriRect.width() >= oriRect.height()) {
                // For example, 60 by 40 with maxSize 30 becomes 30 by 20; a drawable already
                // smaller than maxSize keeps its size.
                adjustWidth = Math.min(oriRect.width(), maxSize);
                adjustHeight = oriRect.height() * adjustWidth / oriRect.width();
            } else {
                // For example, 20 by 60 with maxSize 30 becomes 10 by 30.
                adjustHeight = Math.min(oriRect.height(), maxSize);
                adjustWidth = oriRect.width() * adjustHeight / oriRect.height();
            }
            drawable.setBounds(0, 0, adjustWidth, adjustHeight);
        }
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable imgDrawable = getDrawable();
        if (imgDrawable != null) {
            Rect bounds = imgDrawable.getBounds();
            int width = bounds.width();
            float canvasWidth = canvas.getWidth();
            // With width 30, padding 1 and x at 95 on a 120-wide canvas, 30 + 95 + 2 = 127 exceeds
            // 120, so nothing is drawn.
            if (x > canvasWidth || width + x + (2 * padding) > canvasWidth) {
                return;
            }
        }
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

}
