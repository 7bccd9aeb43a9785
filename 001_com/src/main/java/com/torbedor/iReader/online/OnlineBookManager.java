package com.torbedor.iReader.online;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Book.BookItem;

/** Online (chapter by chapter) books: whether their chapters are fee-free, and reloading one. */
public class OnlineBookManager {

    private static final OnlineBookManager sInstance = new OnlineBookManager();

    public static OnlineBookManager getInstance() {
        return sInstance;
    }

    /** In the server-granted free reading mode chapters are downloaded without an order. */
    public boolean isFeeFree(int bookId) {
        return FreeControl.getInstance().isCurrentFreeMode();
    }

    /** Opens the shelf's copy of the book again, so the reader shows its new state. */
    public void refreshBook(int bookId) {
        BookItem item = DBAdapter.getInstance().queryBookID(bookId);
        if (item != null && item.mFile != null) {
            ChapDownloadManager.sendBookReadMessage(item.mFile);
        }
    }
}
