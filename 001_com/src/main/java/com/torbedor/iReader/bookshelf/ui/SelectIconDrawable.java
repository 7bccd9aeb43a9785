/*
 * BitmapDrawable that paints the bookshelf edit-mode selected or unselected icon into its own
 * bounds. The constructor loads the selected icon, sets the bounds to that bitmap's size and
 * overwrites the static width and height, which all instances share. drawIcon then swaps in the
 * requested theme icon on each call and draws it scaled into those bounds with a theme-coloured
 * paint.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class SelectIconDrawable extends BitmapDrawable {

    public static final int ICON_SELECTED = R.drawable.bookshelf_edit_selected;
    public static final int ICON_UNSELECTED = R.drawable.bookshelf_edit_unselected;

    public static int width;
    public static int height;

    static {
        width = Util.dipToPixel2(APP.getAppContext(), 28);
        height = Util.dipToPixel2(APP.getAppContext(), 28);
    }

    public Bitmap bitmap;
    public Paint paint;
    public TextPaint textPaint;

    private int iconRes;

    public SelectIconDrawable() {
        loadIcon();
    }

    public void loadIcon() {
        iconRes = ICON_SELECTED;
        paint = new Paint();
        paint.setColor(ThemeManager.getInstance().getColor(R.color.bookshelf_download_cicle));
        bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), iconRes);
        // Overwrites the shared statics, so every reader of width/height sees the size of the most
        // recently loaded icon.
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        setBounds(0, 0, width, height);
    }

    public void drawIcon(Canvas canvas, int iconRes) {
        this.iconRes = iconRes;
        // The theme drawable must be a BitmapDrawable; any other drawable type throws
        // ClassCastException here.
        bitmap = ((BitmapDrawable) ThemeManager.getInstance().getDrawable(this.iconRes)).getBitmap();
        // A null source rectangle draws the whole bitmap, scaled to fill the bounds set in
        // loadIcon.
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

}
