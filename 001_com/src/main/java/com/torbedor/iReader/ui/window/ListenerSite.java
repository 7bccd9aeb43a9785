/*
 * Both menus use this one callback, and only the MenuItem passed tells them apart.
 */
package com.torbedor.iReader.ui.window;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

/** A choice in the reader's "more" and site menus. */
public interface ListenerSite {
    void onSite(MenuItem item);
}
