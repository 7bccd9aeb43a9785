/*
 * A pair of callbacks that answers one add-to-book-list request.
 */
package com.torbedor.iReader.online.ui.booklist;

/** Told whether the books were added to a book list (its id) or the adding failed. */
public interface BookListActionListener {
    void onSuccess(int id);

    void onError();
}
