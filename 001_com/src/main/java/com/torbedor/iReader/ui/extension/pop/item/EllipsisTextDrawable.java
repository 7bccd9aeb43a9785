/*
 * Draws one line of text centred in a box. At construction the text is shortened so it fits the
 * given width and ends with two dots. The colour is chosen at draw time from the selected flag of
 * SelectableDrawable: the colour id passed in when selected, and the secondary text colour
 * otherwise.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.FontManager;

public class EllipsisTextDrawable extends SelectableDrawable
{
    private Paint textPaint;
    private String text;

    private float baselineOffset;

    private float maxWidth;    
    
    private Bitmap normalBitmap = null;
    private Bitmap selectedBitmap = null;

    /**
     * Constructs the EllipsisTextDrawable.
     * 
     * @param text
     *            The text that is to be displayed in the center of the box.
     * @param textColor
     *            The text's color.
     * @param width
     *            The available width; longer text is cut and ends with "..".
     */
    public EllipsisTextDrawable(String text, int textColor, int width)
    {
        this.text = text;
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTypeface(FontManager.getInstance().getTypeface(""));
        this.textPaint.setTextSize(APP.getAppContext().getResources().getDimension(R.dimen.font_size_large__));
        final Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        this.baselineOffset = ((fm.bottom - fm.top) / 2) - fm.bottom;
        this.textColorId = textColor;
        this.maxWidth = width;
        
        final float widths[] = new float[text.length()];
        this.textPaint.getTextWidths(text, widths);
        // Worked case: a width of 100 with ".." measuring 10 leaves 90. At 20 px per character,
        // the running sum first reaches 90 or more at index 4, with a sum of 100. Stepping back
        // gives index 3, so the text becomes its first 3 characters plus "..".
        if((int)textPaint.measureText(text) > width){
            int curLength = width - (int)textPaint.measureText("..");
            int newLength = 0;
            int index = 0;
            for (; index < widths.length; index++)
            {
                // The running sum is an int, so it is cut to a whole number after each addition.
                newLength += widths[index];
                if(newLength >= curLength){
                    break;
                }
            }
            index = index-1;
            // If the first character alone reaches the limit, index ends at -1 and only ".." is
            // shown.
            this.text = index <0 ? ".." : text.substring(0, index) + "..";
        }
    }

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

        canvas.drawText(text, maxWidth / 2, canvas.getClipBounds().bottom / 2 + baselineOffset, textPaint);
    }
}
