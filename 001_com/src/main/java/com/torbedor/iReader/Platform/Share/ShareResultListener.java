/*
 * Used as the IShareStatus for shares from the shelf and book lists, and share() starts a share
 * for one BookItem. A book with a positive id goes through Share.shareBook; any other book is sent
 * as a MessageReqBook with no platform chosen.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;

/** The share status of the bookshelf's and book lists' shares; it also shares a shelf book. */
public class ShareResultListener extends ShareStatus {

    /** A store book is shared through its share page; a local one with its file and cover. */
    public void share(BookItem book, Activity activity, String pos) {
        // A positive mBookID marks a store book; 0 or less is treated as local.
        if (book.mBookID > 0) {
            Share.getInstance().shareBook(activity, String.valueOf(book.mBookID), "", ShareUtil.getBookType(book), pos, null);
            return;
        }
        // The book name fills the title, content and summary. The cover path is derived from the
        // book file, and the file path goes along with the request.
        MessageReqBook req = new MessageReqBook(book.mName, book.mName, book.mName, pos, ShareUtil.getBookType(book),
                PATH.getBookCoverPath(book.mFile), "", book.mFile);
        req.mBookName = book.mName;
        req.mAuthor = book.mAuthor;
        // NONE shows the platform panel first, and this listener receives the results.
        Share.getInstance().onShare(activity, ShareEnum.NONE, req, this);
    }
}
