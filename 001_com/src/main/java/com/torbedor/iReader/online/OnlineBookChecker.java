package com.torbedor.iReader.online;

import com.torbedor.iReader.DB.DBAdapter;

/**
 * Checks, when the reader comes back, that the book it shows is still on the shelf: one removed
 * meanwhile (by a page, sync or another screen) is not available any more.
 */
public class OnlineBookChecker {

    private static final OnlineBookChecker sInstance = new OnlineBookChecker();

    public static OnlineBookChecker getInstance() {
        return sInstance;
    }

    /** Only a book with a shelf row is checked. */
    public boolean needsOnlineCheck() {
        return OnlineBookManager2.getInstance().getOpenBookId() > 0;
    }

    public boolean isOnlineAvailable() {
        return DBAdapter.getInstance().queryBook(OnlineBookManager2.getInstance().getOpenBookId()) != null;
    }

    /** The removed book is no longer the open one. */
    public void refreshOnlineState() {
        OnlineBookManager2.getInstance().release();
    }
}
