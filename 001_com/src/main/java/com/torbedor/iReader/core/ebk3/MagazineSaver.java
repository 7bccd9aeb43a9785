/*
 * Writes a magazine's book record through the database adapter, setting the cover first so that it
 * is stored in the same update.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * Saves a downloaded magazine's book item, with its cover when one is given.
 */
class MagazineSaver {

    void save(BookItem item, String coverPath, int flags) {
        // A null item writes nothing.
        if (item == null) {
            return;
        }
        // A null cover keeps the item's current cover path.
        if (coverPath != null) {
            item.mCoverPath = coverPath;
        }
        DBAdapter.getInstance().updateBook(item);
    }
}
