/*
 * Fills its bounds with the theme's folder colour and draws the current text on top, centred. The
 * text is cut so its width stays within the bounds minus PADDING. Measuring and cutting happen on
 * every draw, so the fitted text follows both the latest setText and the current bounds.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class FolderIconDrawable extends BitmapDrawable {
    public static final int ICON_SIZE = Util.dipToPixel2(APP.getAppContext(), 20);
    public static final int PADDING = Util.dipToPixel2(APP.getAppContext(), 6);
    private Paint bgPaint;
    private TextPaint textPaint;
    private String text;
    private int textX;
    private int textY;

    public FolderIconDrawable() {
        initPaints();
    }

    public void initPaints() {
        bgPaint = new Paint();
        bgPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_bookshelf_floder_color));

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.color_fffcfcfc));
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 12.0F));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), bgPaint);
        if (!TextUtils.isEmpty(text)) {
            float[] widths = new float[text.length()];
            textPaint.getTextWidths(text, widths);

            // Sums per-character widths until the total passes the limit; the character that
            // passes it is left out. With 10-pixel glyphs and bounds 40 wide, the limit is 34. The
            // fourth glyph makes 40, so i is 3 and three characters are drawn. If all fit, i
            // equals the length.
            float maxTextWidth = getBounds().width() - PADDING;
            float textWidth = 0;
            int i = 0;
            for (; i < widths.length; i++) {
                textWidth += widths[i];
                if (textWidth > maxTextWidth) {
                    break;
                }
            }

            String str = text.substring(0, i);
            Rect rect = new Rect();
            textPaint.getTextBounds(str, 0, str.length(), rect);
            // Centred like AddLocalBookDrawable's caption, but over the full height since there is
            // no bottom bar.
            textX = (getBounds().width() - (rect.right - rect.left)) / 2;
            textY = (getBounds().height() - (int) (textPaint.descent() - textPaint.ascent())) / 2;
            canvas.drawText(str, textX, textY - textPaint.ascent(), textPaint);
        }
    }

    /**
     * Does not invalidate the drawable, so the new text appears on the next draw.
     */
    public void setText(String text) {
        this.text = text;
    }
}
