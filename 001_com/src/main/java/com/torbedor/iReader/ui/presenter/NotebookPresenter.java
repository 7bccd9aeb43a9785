/*
 * Drives a reader fragment for a handwritten notebook file. onCreate reads the file path from the
 * fragment arguments, builds a NoteEngine and a NotePageQueue over it, and loads the stored
 * BookItem; onViewCreated then asks the engine to open the file asynchronously. Engine callbacks
 * reach engineListener, which turns them into app messages, and handleMessage reacts by creating
 * the shelf record, loading pages, showing them and restoring the saved page. Navigation treats
 * the fragment's first visible position as an index into pages, while saveBookInfo stores that
 * page's number. onDestroy quits the engine and clears the queue.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.handwrite.NotePageQueue;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteEngineListener;
import com.torbedor.iReader.handwrite.engine.NoteInfo;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.NotebookBrowserFragment;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class NotebookPresenter extends FragmentPresenter<NotebookBrowserFragment> {
    /**
     * Filled only by appending engine results, so a second page-list event adds to what is already
     * here. Indexes line up with the view's positions.
     */
    private List<NotePage> pages = new ArrayList<>();
    private String bookId;
    private BookItem bookItem;
    private NoteEngine engine;
    /**
     * Page requests go through this queue via handlePage and refreshPage; it stays null when
     * onCreate found no file path.
     */
    private NotePageQueue noteController;
    /**
     * Set by markCurrentPage; while null, getMarkedPageNum falls back to the current page number.
     */
    private NotePage selectedPage;

    /**
     * Forwards engine events as app messages through APP, so the work continues in handleMessage
     * or the current handler; unknown ids are ignored.
     */
    private NoteEngineListener engineListener = new NoteEngineListener() {
        @Override
        public void onEvent(int msgId, Object... args) {
            switch (msgId) {
                // handleMessage answers 110001 by calling createBook and 110002 by showing a
                // failure toast and closing the view.
                case 1048579:
                    APP.sendEmptyMessage(110001);
                    break;
                case 1048580:
                    APP.sendEmptyMessage(110002);
                    break;

                // 页面列表
                case 1048832:
                    // A non-empty args carries the page list; otherwise 110201 is posted, which
                    // handleMessage accepts and does nothing with.
                    if (args != null && args.length > 0) {
                        List<NotePage> pageList = (List<NotePage>) args[0];
                        pages.addAll(pageList);
                        APP.sendEmptyMessage(110200);
                    } else {
                        APP.sendEmptyMessage(110201);
                    }
                    break;
                case 1048833:
                    if (args != null && args.length > 0) {
                        NotePage page = (NotePage) args[0];
                        // The page travels as msg.obj; 110202 and 110203 are not cases in this
                        // class's handleMessage, so they reach super.handleMessage.
                        APP.sendMessage(APP.getCurrHandler().obtainMessage(110202, page));
                    } else {
                        APP.sendMessage(APP.getCurrHandler().obtainMessage(110203, null));
                    }
                    break;
                case 1048834:
                    // Unlike the case above, a missing argument still posts 110203, just with a
                    // null page.
                    NotePage page = null;
                    if (args != null && args.length > 0) {
                        page = (NotePage) args[0];
                    }
                    APP.sendMessage(APP.getCurrHandler().obtainMessage(110203, page));
                    break;
                default:
                    break;
            }
        }
    };

    public NotebookPresenter(NotebookBrowserFragment fragment) {
        super(fragment);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // True for the cases handled here; any other message goes on to the base presenter.
        boolean isProcessed = true;
        switch (msg.what) {
            case 110001:
                createBook();
                break;
            case 110002:
                APP.showToast(R.string.tip_openbook_fail);
                mView.exitWithAnim();
                break;
            case 110200:
                mView.showNotes(pages);
                // mReadPosition holds the page number written by saveBookInfo, so "5" jumps to
                // index 4. A non-numeric value throws NumberFormatException, which is only logged,
                // leaving the list at its start.
                if (bookItem != null && !TextUtils.isEmpty(bookItem.mReadPosition)) {
                    try {
                        jumpToPage(Integer.valueOf(bookItem.mReadPosition));
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                break;
            case 110201:
                break;
            default:
                isProcessed = false;
                break;
        }
        return isProcessed || super.handleMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments or an empty path, no engine is created and 110002 closes the view.
        Bundle args = mView.getArguments();
        if (args != null) {
            bookId = args.getString(ActivityBookBrowserNotebook.EXTRA_FILE_PATH, "");
            if (!TextUtils.isEmpty(bookId)) {
                setEngine(new NoteEngine());
                noteController = new NotePageQueue(getEngine());
                // May return null for a file not yet on the shelf; createBook inserts a record in
                // that case.
                bookItem = DBAdapter.getInstance().queryBook(bookId);
            } else {
                APP.sendEmptyMessage(110002);
            }
        } else {
            APP.sendEmptyMessage(110002);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bookId is empty only when onCreate created no engine, so openBook would have no engine
        // to use.
        if (!TextUtils.isEmpty(bookId)) {
            openBook(bookId);
        } else {
            APP.sendEmptyMessage(110002);
        }
    }

    @Override
    public void onDestroy() {
        releaseEngine();
        // noteController is null when onCreate had no path, hence the check.
        if (getNoteController() != null) {
            getNoteController().clear();
        }
        super.onDestroy();
    }

    /**
     * 保存书籍信息
     */
    public void saveBookInfo() {
        if (bookItem == null) {
            return;
        }
        // A null name becomes "" so both pinyin helpers get a string.
        String name = TextUtils.isEmpty(bookItem.mName) ? "" : bookItem.mName;
        bookItem.mPinYin = core.getPinYinStr(name);
        bookItem.mPinYinAll = SearchLocalBookUtil.getPinYin(name);
        bookItem.mReadTime = System.currentTimeMillis();
        bookItem.mLastUpdateDate = System.currentTimeMillis(); // 最后更新时间
        // Stores mPageNum of the first visible page, or "1" when none is visible; handleMessage
        // reads it back through jumpToPage.
        bookItem.mReadPosition = String.valueOf(getCurrentPageNum());

        DBAdapter.getInstance().updateBook(bookItem);

        // With time sorting on the shelf, the book is also moved to the front of the order.
        if (BookSHUtil.isTimeSort()) {
            DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
        }
    }

    /**
     * Runs after message 110001; inserts a shelf record only when none was loaded, then starts the
     * page load whose result comes back as the page-list event.
     */
    private void createBook() {
        if (bookItem == null) {
            bookItem = new BookItem(bookId);
            NoteInfo noteInfo = NoteEngine.readNoteInfo(bookId);
            if (noteInfo != null) {
                bookItem.mISBN = noteInfo.isbn;
                bookItem.mAuthor = noteInfo.author;
            }
            // mBookID stays 0 and mType and mBookSrc get the same fixed values for every record
            // created here.
            bookItem.mBookID = 0; // 书id
            bookItem.mType = 29;
            bookItem.mBookSrc = 4;
            bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            // insertBook's return value becomes mID, which saveBookInfo later passes to
            // pushBookToFirstOrder.
            bookItem.mID = DBAdapter.getInstance().insertBook(bookItem);
        }
        getEngine().loadPages(engineListener);
        mView.reportReadStat();
    }

    public List<NotePage> getPages() {
        return pages;
    }

    public void setEngine(NoteEngine engine) {
        // The old engine is quit only when it is a different object, so setting the same engine
        // again leaves it running.
        if (this.engine != null && this.engine != engine) {
            this.engine.quit2();
        }
        this.engine = engine;
        if (engine != null) {
            engine.setListener(engineListener);
        }
    }

    public NoteEngine getEngine() {
        return engine;
    }

    public void openBook(String path) {
        // Returns at once; the outcome arrives later through engineListener. Requires onCreate to
        // have created the engine.
        getEngine().openNoteAsync(path);
    }

    public void handlePage(NotePage page, NotePageQueue.PageCallback cb) {
        getNoteController().enqueue(page, cb);
    }

    public void refreshPage(NotePage page) {
        getNoteController().remove(page);
    }

    public void releaseEngine() {
        if (engine != null) {
            engine.quit2();
        }
    }

    public void previousPage() {
        // Works in 0-based view positions, not page numbers.
        int position = mView.getFirstVisiblePosition();
        if (position <= 0) {
            mView.showFirstPageTip();
            return;
        }
        // A position past the end is clamped before stepping back: with 10 pages and position 12,
        // it scrolls to 8.
        if (position > pages.size() - 1) {
            position = pages.size() - 1;
        }
        mView.smoothScrollToPage(--position);
    }

    public void nextPage() {
        int position = mView.getFirstVisiblePosition();
        // With 10 pages, position 9 or higher shows the last-page tip; with no pages, size - 1 is
        // -1, so every position shows it.
        if (position >= pages.size() - 1) {
            mView.showLastPageTip();
            return;
        }
        if (position < 0) {
            position = 0;
        }
        mView.smoothScrollToPage(++position);
    }

    public void jumpToPage(int pageNum) {
        // Converts a 1-based page number to a clamped 0-based position: with 5 pages, 0 gives 0, 3
        // gives 2 and 9 gives 4. With no pages both clamps leave -1.
        int position = pageNum - 1;
        if (position < 0) {
            position = 0;
        }
        if (position >= pages.size()) {
            position = pages.size() - 1;
        }
        mView.scrollToPage(position);
    }

    public int getPageCount() {
        // Asks the engine rather than counting the loaded pages list.
        return engine.getPageCount();
    }

    public BookItem getBookItem() {
        return bookItem;
    }

    public String getBookName() {
        return getBookItem() != null ? getBookItem().mName : "";
    }

    public NotePage getCurrentPage() {
        if (mView == null) {
            return null;
        }
        int position = mView.getFirstVisiblePosition();
        // Null for a position outside pages, such as before any pages load.
        if (pages != null && position >= 0 && position < pages.size()) {
            return pages.get(position);
        }
        return null;
    }

    public int getCurrentPageNum() {
        // Falls back to page 1 when no page is visible.
        return getCurrentPage() != null ? getCurrentPage().mPageNum : 1;
    }

    public boolean isFirstPage(NotePage page) {
        int pageCount = pages.size();
        if (pageCount > 0) {
            NotePage firstPage = pages.get(0);
            // Compares by mPageNum, not identity, so any page object with the same number matches.
            return firstPage != null && page != null && firstPage.mPageNum == page.mPageNum;
        }
        return false;
    }

    public boolean isLastPage(NotePage page) {
        int pageCount = pages.size();
        if (pageCount > 0) {
            NotePage lastPage = pages.get(pageCount - 1);
            return lastPage != null && page != null && lastPage.mPageNum == page.mPageNum;
        }
        return false;
    }

    /**
     * 打开更多图书页面
     */
    public void openMoreBooks() {
        try {
            // Appends "0" and the book name, URL-encoded, as bn to the more-books URL. bookItem
            // must be non-null here.
            OnlineNavigator.startOnlineUrlWithRightStr(URL.appendURLParam(URL.URL_MORE_BOOK + "0" + "&bn="
                    + URLEncoder.encode(bookItem.mName, "UTF-8")), "");
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    public void markCurrentPage() {
        // Null when no page is visible, and then getMarkedPageNum returns the current page number
        // instead.
        this.selectedPage = getCurrentPage();
    }

    public int getMarkedPageNum() {
        if (selectedPage != null) {
            return selectedPage.mPageNum;
        } else {
            return getCurrentPageNum();
        }
    }

    public NotePageQueue getNoteController() {
        return noteController;
    }
}
