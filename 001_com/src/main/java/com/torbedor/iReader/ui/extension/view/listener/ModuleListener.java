/*
 * Callback for a click on a bookshelf menu item, with the clicked view and its item.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

import com.torbedor.iReader.bookshelf.item.ShelfMenuItem;

/** A click on one of the bookshelf edit bar's buttons. */
public interface ModuleListener {
    void onModuleClick(View view, ShelfMenuItem item);
}
