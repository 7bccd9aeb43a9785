/*
 * A single process-wide instance keeps a map from book id to switch state; every method is
 * synchronized on it, so writers and readers may run on different threads.
 */
package com.torbedor.iReader.read.ui;

import android.util.SparseBooleanArray;

/**
 * Holds the auto-order switches changed outside the reader (settings, fee manager) while a book
 * is open, so the reader can bring the book's auto-order state in line with them.
 */
public class ReadUiManager {
    private static final ReadUiManager sInstance = new ReadUiManager();

    private final SparseBooleanArray mAutoOrders = new SparseBooleanArray();

    public static ReadUiManager getInstance() {
        return sInstance;
    }

    public synchronized void setAutoOrder(int bookId, boolean enabled) {
        mAutoOrders.put(bookId, enabled);
    }

    /**
     * Tells a book switched off on purpose apart from one never set, which isAutoOrderOn cannot
     * do, since both read false.
     */
    public synchronized boolean hasAutoOrderSetting(int bookId) {
        return mAutoOrders.indexOfKey(bookId) >= 0;
    }

    public synchronized boolean isAutoOrderOn(int bookId) {
        return mAutoOrders.get(bookId, false);
    }

    /**
     * Drops every book's entry, so each book again reads as having no setting.
     */
    public synchronized void release() {
        mAutoOrders.clear();
    }
}
