/*
 * Lets callers set, query and toggle a position's selection, ask whether it can be selected, and
 * count the selected items.
 */
package com.torbedor.iReader.bookshelf.ui;

public interface ShelfSelectionCallback {
    void setItemChecked(int position, boolean checked);

    boolean isItemChecked(int position);

    boolean isItemSelectable(int position);

    void toggleItem(int position);

    int getSelectedCount();
}
