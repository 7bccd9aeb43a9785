package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * The text line of the notification that the reader leaves when it goes to the background: the
 * summary stored for the book's last reading, cut to the given length.
 */
public class ReadNotificationText {

    public static String build(int maxLength, int bookId) {
        BookItem item = DBAdapter.getInstance().queryBookID(bookId);
        String text = item == null || item.mReadSumary == null ? "" : item.mReadSumary.trim();
        return text.length() > maxLength ? text.substring(0, maxLength) + "…" : text;
    }
}
