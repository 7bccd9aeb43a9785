/*
 * One callback for a chapter-list request, giving either the issues or a message, and whether the
 * list came from cache.
 */
package com.torbedor.iReader.read.chap;

import java.util.ArrayList;

/**
 * Hears a magazine's chapter list: the server's result code, the newest issue and all issues,
 * or the error message; updated tells whether the list changed.
 */
interface ChapListCallback {
    void onResult(String resultCode, int bookId, BookItem2 newestBook, ArrayList<BookItem2> books,
                  boolean fromCache, String message, boolean updated);
}
