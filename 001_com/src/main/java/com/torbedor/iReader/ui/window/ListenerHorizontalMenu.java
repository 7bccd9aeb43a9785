/*
 * Hands back only the chosen MenuItem, with no view or position.
 */
package com.torbedor.iReader.ui.window;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

/** A choice in a WindowHorizontal menu. */
public interface ListenerHorizontalMenu {
    void onHorizontalMenu(MenuItem item);
}
