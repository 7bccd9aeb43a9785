package com.torbedor.iReader.online;

import app.webbridge.BookStatusNotifier;

import org.json.JSONObject;

/**
 * Knows the book open in the reader (from its open until the reader finishes). While one is open,
 * a download request from a page opens the local copy (at the asked chapter) instead of
 * downloading it again over the book being read.
 */
public class OnlineBookManager2 {

    private static final OnlineBookManager2 sInstance = new OnlineBookManager2();

    /** Shelf row id of the open book, -1 when the reader has none. */
    private long mOpenBookId = -1;

    public static OnlineBookManager2 getInstance() {
        return sInstance;
    }

    public synchronized void onBookOpened(long bookId) {
        mOpenBookId = bookId;
    }

    public synchronized void release() {
        mOpenBookId = -1;
    }

    synchronized long getOpenBookId() {
        return mOpenBookId;
    }

    public synchronized boolean shouldHandle() {
        return mOpenBookId >= 0;
    }

    public void handle(JSONObject json) {
        new BookStatusNotifier().handleDownload(json, true, false);
    }
}
