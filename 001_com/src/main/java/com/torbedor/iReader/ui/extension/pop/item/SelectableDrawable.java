/*
 * Keeps a chosen flag that select and unselect flip, each asking for a redraw so a subclass's draw
 * can read selected. Alpha and colour filters are ignored, and the drawable always reports itself
 * as translucent.
 */
package com.torbedor.iReader.ui.extension.pop.item;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable of a gallery item that is drawn one way when its item is chosen (select) and another
 * when not (unselect); subclasses draw, with textColorId as the colour of the chosen state.
 */
public abstract class SelectableDrawable extends Drawable {

    protected boolean selected;
    protected int textColorId;

    public void select() {
        selected = true;
        invalidateSelf();
    }

    public void unselect() {
        selected = false;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
