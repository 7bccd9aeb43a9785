/*
 * Draws a preview tile for a DayThemeSettings. The theme's background image or colour fills the
 * canvas. A label, by default the theme's dayName, is drawn centred in the theme's font and font
 * colour. The paint and the vertical offset are set up once in the constructor, and setConfig and
 * setText change what later draw calls show.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.FontManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.DayThemeSettings;
import com.torbedor.iReader.tools.Util;

public class ConfigTextDrawable extends SelectableDrawable
{
    private Paint textPaint;

    private float maxWidth;

    private DayThemeSettings config;
    private String text;
    private float baselineOffset;

    /**
     * Constructs the ConfigTextDrawable.
     * 
     * @param config
     *            The theme settings giving the text, font and background.
     * @param width
     *            The width the text is centered in.
     */
    public ConfigTextDrawable(DayThemeSettings config, int width)
    {
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        textPaint.setColor(config.dayFontColor);
        textPaint.setTextSize(Util.inToPixel(APP.getAppContext(), 0.07F));
        textPaint.setTypeface(FontManager.getInstance().getTypeface(config.dayFontFamily));
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // Half the line height minus the descent moves the baseline so the glyphs centre on the y
        // value given to drawText. For example, top -30 and bottom 8 give 38 / 2 - 8 = 11, using
        // integer division.
        this.baselineOffset = ((fm.bottom - fm.top) / 2) - fm.bottom;
        
        this.maxWidth = width;
        
        this.config = config;
        this.text = config.dayName;
    }

    /**
     * Only the colour follows the new config. The typeface set in the constructor and the current
     * text stay as they were.
     */
    public void setConfig(DayThemeSettings config)
    {
        this.config = config;
        textPaint.setColor(config.dayFontColor);
    }
    
    public void setText(String text)
    {
        this.text = text;
    }
    
    @Override
    public void draw(Canvas canvas)
    {
        if (config.dayUseBgImage)
        {
            final Bitmap loadedBitmap = VolleyLoader.getInstance().get(
                    APP.getAppContext(), config.dayBgImagePath);
            // If the bitmap is not loaded yet, the plain background colour is drawn instead. When
            // it is loaded, the whole bitmap is stretched to the clip bounds.
            if (loadedBitmap != null)
            {
                final Rect bounds = canvas.getClipBounds();
                canvas.drawBitmap(loadedBitmap,
                        new Rect(0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight()),
                        bounds, null);
            }
            else
            {
                canvas.drawColor(config.dayBgColor);
            }
        }
        else
        {
            canvas.drawColor(config.dayBgColor);
        }

        // The x value is the middle of maxWidth because the paint aligns text to CENTER. The y
        // value is half the clip height plus baselineOffset, so a bottom of 80 and an offset of 11
        // give 51.
        canvas.drawText(text, maxWidth / 2,
                (canvas.getClipBounds().bottom / 2) + baselineOffset, textPaint);

    }
}
