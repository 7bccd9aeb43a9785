/*
 * Builds an id map of the book's highlights through DBAdapter on the first find. The map is
 * dropped whenever save is called or a lookup misses, so the next find queries again. Both methods
 * lock the instance.
 */
package com.torbedor.iReader.idea.bean;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds a book's highlights by id, from the database, read on first use.
 */
public class HighlightCache {
    private final BookItem mBook;
    private HashMap<Long, BookHighLight> mById;

    public HighlightCache(BookItem book) {
        mBook = book;
    }

    public synchronized BookHighLight find(long id) {
        if (mById == null) {
            mById = new HashMap<Long, BookHighLight>();
            // With no book the map stays empty, so every find misses and the map is rebuilt on the
            // next call.
            ArrayList<BookHighLight> all = mBook == null ? null : DBAdapter.getInstance().queryHighLightsList(mBook.mID);
            if (all != null) {
                for (BookHighLight highlight : all) {
                    mById.put(highlight.id, highlight);
                }
            }
        }
        BookHighLight found = mById.get(id);
        if (found == null) {
            // a highlight made since the last read
            mById = null;
        }
        return found;
    }

    /** The highlights are saved as they change; they are read again on next use. */
    public synchronized void save() {
        mById = null;
    }
}
