/*
 * Lets a bar pass its icon colour to any menu view that implements it.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

/** A menu view of a TitleBar that takes the bar's icon colour itself. */
public interface ITitlebarMenu {
    void setColorFilter(int color);
}
