package com.torbedor.iReader.ui.extension.pop.item;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;

/**
 * <code>TextDrawable</code> is used for displaying a given text in the center of
 * a box.
 */
public class TextDrawable extends SelectableDrawable
{
    private Paint textPaint;
    private String text;

    private float baselineOffset;

    private float maxWidth;

    /**
     * Constructs the TextDrawable.
     * 
     * @param text
     *            The text that is to be displayed in the center of the box.
     * @param textColor
     *            The text's color.
     */
    public TextDrawable(String text, int textColor, final int width)
    {
        this.text = text;
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(APP.getAppContext().getResources().getDimension(R.dimen.font_size_large__));
        final Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // Shift by 1 halves like the division in the sibling drawables. Unlike
        // EllipsisTextDrawable, text here is never shortened.
        this.baselineOffset = ((fm.bottom - fm.top) >> 1) - fm.bottom;
        this.textColorId = textColor;
        this.maxWidth = width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas)
    {
        if (selected)
        {
            this.textPaint.setColor(APP.mITheme.loadColor(textColorId));
        }
        else
        {
            this.textPaint.setColor(APP.mITheme.loadColor(R.color.color_common_text_secondary));
        }

        // The theme colour is looked up on every draw, so theme changes show on the next redraw.
        canvas.drawText(text, maxWidth / 2,
                (canvas.getClipBounds().bottom >> 1) + baselineOffset, textPaint);
    }
}
