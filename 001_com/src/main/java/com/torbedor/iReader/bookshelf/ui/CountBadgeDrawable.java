/*
 * Draws a short text string in white fake-bold type, centred over a background drawable tinted
 * with a theme colour. setText stores the string and, when auto-sizing is on, resizes the bounds
 * to a square that fits the text plus a margin. draw then stretches the background over the
 * current bounds and paints the text on top. While the text is empty nothing is drawn at all, so
 * an empty badge is invisible.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

/**
 * Draws a bold text badge centered on a theme-tinted background drawable.
 */
public class CountBadgeDrawable extends Drawable {

    private final Paint paint;
    private final Drawable background;
    private final Context context;
    private final boolean autoSize;
    private String text = "";
    private final int padding;

    public CountBadgeDrawable(Context context, boolean autoSize) {
        // Defaults to the bookshelf edit-number background and a 10dp text size.
        this(context, autoSize, R.drawable.bookshelf_edit_num, Util
                .dipToPixel(context, 10));
    }

    public CountBadgeDrawable(Context context, boolean autoSize,
                              int backgroundId, int textSize) {
        this.context = context;
        this.autoSize = autoSize;
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        paint.setTextSize(textSize);
        background = ThemeManager.getInstance().getDrawable(backgroundId);
        // SRC_ATOP recolours only the background's non-transparent pixels, so the drawable keeps
        // its shape and takes the theme colour.
        background.setColorFilter(ThemeManager.getInstance().getColor(
                R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
        // Kept positive here and passed negated to UiUtil.drawTextLine in draw.
        padding = Util.dipToPixel2(context, 1);
    }

    public void setText(String text) {
        this.text = text;
        if (autoSize) {
            Rect rect = new Rect();
            // text must be non-null here, because text.length() throws on null before the bounds
            // are measured.
            paint.getTextBounds(text, 0, text.length(), rect);
            // The side is the larger of text width and height, so a single narrow digit still gets
            // a square badge; e.g. bounds 14x10 px with 8dp = 16 px gives a side of 14 + 16 * 2 =
            // 46.
            int width = Math.max(rect.width(), rect.height());
            setBounds(new Rect(0, 0, width + Util.dipToPixel(APP.getAppContext(), 8) * 2, width + Util.dipToPixel(APP.getAppContext(), 8) * 2));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // An empty string skips both the background and the text.
        if (background == null || TextUtils.isEmpty(text)) {
            return;
        }
        final Rect bounds = getBounds();
        background.setBounds(bounds);
        background.draw(canvas);
        UiUtil.drawTextLine(canvas, text, new RectF(bounds), Gravity.CENTER, paint, -padding);
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

}
