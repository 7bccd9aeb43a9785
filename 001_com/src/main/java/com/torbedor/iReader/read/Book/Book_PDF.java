/*
 * Builds one BookItem from the file path in the constructor, typed by the file's extension, and
 * derives the cover path from that item's file.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.FILE;

/**
 * A PDF file of the local book store: the shelf's book item for it, and where its cover goes.
 */
public class Book_PDF {
    private final BookItem mBookItem;

    public Book_PDF(String filePath) {
        mBookItem = new BookItem(filePath);
        // The type comes from the file extension alone, not from the file's content.
        mBookItem.mType = FileItem.getBookType(FILE.getExt(filePath));
    }

    public BookItem toBookItem() {
        return mBookItem;
    }

    public String getCoverPath() {
        return PATH.getCoverPathName(mBookItem.mFile);
    }
}
