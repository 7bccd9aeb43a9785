package com.torbedor.iReader.DB;

import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Book_PDF;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;

/**
 * Puts PDF files on the shelf. A PDF is known by its path in the book table; a new one is stored
 * the way a manual import stores any book, grouped by its folder when it comes from a local scan.
 */
public class PDFBooksAdapter {

    private static PDFBooksAdapter sInstance;

    public static synchronized PDFBooksAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new PDFBooksAdapter();
        }
        return sInstance;
    }

    public boolean isFileIdentityExist(String path) {
        return DBAdapter.getInstance().queryBook(path) != null;
    }

    public Book_PDF addBookToLocalBookStore(String path, boolean isLocal) {
        Book_PDF pdfBook = new Book_PDF(path);
        BookItem item = pdfBook.toBookItem();
        item.mBookSrc = 4;
        item.mReadTime = System.currentTimeMillis();
        item.mClass = "书架";
        File folder = new File(path).getParentFile();
        String storageName = new File(StorageUtil.getStorageDir()).getName();
        if (isLocal && folder != null && !folder.getName().isEmpty() && !folder.getName().equals(storageName)) {
            item.mClass = folder.getName();
            DBAdapter.getInstance().localInsertBook(item, 3);
        } else {
            DBAdapter.getInstance().insertBook(item);
        }
        return pdfBook;
    }
}
