/*
 * Asks DBAdapter for the books whose shelfhide column is not 1, passing null for the two remaining
 * arguments.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

public final class BookShelfQuery {
    public Cursor queryVisibleBooks() {
        StringBuilder where = new StringBuilder();
        where.append("shelfhide");
        where.append("<>1");
        return DBAdapter.getInstance().queryBooks(where.toString(), null, null);
    }
}
