/*
 * Windows are keyed by resource id: show puts a window up under an id, and isShowing asks by the
 * same id.
 */
package com.torbedor.iReader.ui.window;

/** Shows the reader's windows (menus and panels) by id over a screen; WindowControl is the one. */
public interface IWindowControl {
    void show(int resId, AbsWindow window);

    boolean isShowing(int resId);
}
