package com.torbedor.iReader.theme.entity;

import android.view.View;

/**
 * One attribute of a view that follows the theme (its text colour, background, image ...): the
 * attribute's name and the resource it names, and the theme modes (ThemeManager.THEME_*) it
 * follows. apply sets it on the view from ThemeManager's current resources.
 */
public abstract class ThemeAttr {

    public String attrName;
    public int attrValueRefId;
    public int mode;

    /** Whether the attribute is a size (width, height, padding), applied after the layout. */
    public boolean isDynamicDimen() {
        return false;
    }

    public abstract void apply(View view);
}
