/*
 * Holds one menu entry: an icon resource, a label and a badge count, plus selection, enablement,
 * sort order and position; both flags start false.
 */
package com.torbedor.iReader.bookshelf.item;

import com.android.internal.util.Predicate;

public class ShelfMenuItem {

    public int iconRes;
    public CharSequence label;
    public int badgeCount;

    public boolean isSelected = false;
    public boolean isEnabled = false;
    public int sortOrder;
    public int position;

    public ShelfMenuItem() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

}
