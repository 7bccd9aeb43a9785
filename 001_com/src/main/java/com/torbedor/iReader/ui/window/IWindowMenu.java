/*
 * onLongClickItem has an empty default, so implementers handle only plain clicks unless they
 * override it.
 */
package com.torbedor.iReader.ui.window;

import android.view.View;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

/** A click on an item of a reader menu window. */
public interface IWindowMenu {
    void onClickItem(MenuItem item, View view);

    default void onLongClickItem(MenuItem item, View view) {
    }
}
