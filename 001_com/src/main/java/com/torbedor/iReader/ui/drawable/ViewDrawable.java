/*
 * Base for drawables that lay out and paint text for a host view: the constructor makes the view
 * the drawable's callback, so invalidateSelf from a subclass redraws it, and subclasses supply
 * paint, text size and layout for given bounds.
 */
package com.torbedor.iReader.ui.drawable;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A drawable that a view draws itself with (its text, e.g. TextLayoutDrawable): the view is its
 * callback, so it redraws the view when it changes and takes the view's context for its sizes.
 */
public abstract class ViewDrawable extends Drawable {

    public ViewDrawable(View view) {
        // Registering the view here means a subclass never has to wire its host up for redraws
        // later.
        setCallback(view);
    }

    /** The width and height that the drawable needs, paddings included. */
    public abstract int getTotalWidth();

    public abstract int getTotalHeight();

    public abstract void setPaint(Paint paint);

    public abstract float getTextSize();

    public abstract void setTextSize(int unit, float size);

    public abstract void setTextSizeSp(float size);

    public abstract void setTextSizePx(float size);

    /** Lays the content out again for new bounds. */
    public abstract void ensureLayout(Rect newBounds);
}
