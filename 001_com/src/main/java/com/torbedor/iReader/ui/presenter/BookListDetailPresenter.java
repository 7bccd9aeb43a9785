/*
 * Presenter for the book list detail fragment that adds nothing to FragmentPresenter.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;

public class BookListDetailPresenter extends FragmentPresenter<BookListDetailFragment>{
    public BookListDetailPresenter(BookListDetailFragment mView) {
        super(mView);
    }
}
