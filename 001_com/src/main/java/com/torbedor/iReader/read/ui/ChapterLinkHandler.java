/*
 * Every public opening method comes down to one helper that hands the URL to PageRouter.startPage.
 * The extra book, id, name and manager arguments are not passed on. Only the helper sees the
 * router's result, and the public methods drop it.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BaseBook;

/**
 * Opens the links that the pages of a chapter carry: ad links, gift links, serial-book links and
 * book links. Each is an app URL that the page router turns into its screen.
 */
public class ChapterLinkHandler {
    private BaseBook book;
    private String adId;

    public void setBook(BaseBook book) {
        this.book = book;
    }

    /**
     * Remembers the id of the in-page ad shown last, the one an ad link belongs to.
     */
    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void openUrl(Activity activity, String url) {
        open(activity, url);
    }

    public void openGiftSend(Activity activity, String url, int bookId, String bookName, int chapterIndex) {
        open(activity, url);
    }

    /**
     * Opens a serial-book link; the result is whether the book is on the shelf, which opening the
     * link leaves as it was.
     */
    public boolean openSerialBook(Activity activity, ChapSerialBookManager manager, String url, int bookId,
                                  boolean addedToShelf) {
        open(activity, url);
        // The caller's flag comes back unchanged, whether or not the page opened.
        return addedToShelf;
    }

    public void openBookUrl(Activity activity, BaseBook book, String url) {
        open(activity, url);
    }

    public void openLink(Activity activity, BaseBook book, String url) {
        open(activity, url);
    }

    public void handleUrl(Activity activity, BaseBook book, String url) {
        open(activity, url);
    }

    private boolean open(Activity activity, String url) {
        // A null activity, or a null or empty URL, opens nothing and gives false.
        if (activity == null || TextUtils.isEmpty(url)) {
            return false;
        }
        return PageRouter.startPage(activity, url, null);
    }
}
