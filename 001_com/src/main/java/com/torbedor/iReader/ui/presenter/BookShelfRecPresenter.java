/*
 * Drives the bookshelf screen's recommendation strip, gift cover, cloud sync timing and exposure
 * reporting. When FreeControl's current mode is 1, onCreate builds bookList holding only the
 * placeholder recBookData and wires a ShelfRecManager listener. requestRecBooks asks the manager
 * for a page, and the listener's success, failure and retry branches edit bookList and push it to
 * the view. The loading, hasMore and page fields are shared between requestRecBooks and that
 * listener, so only one page is in flight at a time and page advances only on success. Account
 * changes reset the list and refetch page 1, onResume refetches when the list is empty or stale,
 * and onPause/onResume pause and resume cloud sync.
 */
package com.torbedor.iReader.ui.presenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import app.presenter.PresenterManager;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.manager.ShelfRecManager;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;
import gift.GiftController;
import gift.GiftInfo;
import gift.GiftLoadListener;

import java.util.ArrayList;
import java.util.Map;

public class BookShelfRecPresenter extends FragmentPresenter<BookShelfFragment> implements IAccountChangeCallback {
    public static final int MAX_LOAD_COUNT = 4;
    /**
     * Index into bookList, set from outside through setPosition and reset to 0 whenever the list
     * is rebuilt for page 1 or after an account change.
     */
    public int position;

    /**
     * Only created in mode 1; in other modes it stays null, and the null checks in onViewCreated
     * and onAfterAccountChange then skip all list work.
     */
    private ArrayList<ShelfRecBookData> bookList;
    private ShelfRecManager shelfManager;

    private GiftController bookCoverView;

    /**
     * True while a page request is in flight; set in requestRecBooks and cleared by each of the
     * three listener callbacks and by an account change.
     */
    private boolean loading;
    // 是否加载过,保证只加载一次
    private boolean loaded = false;
    // 是否有更多推荐数据
    private boolean hasMore = true;
    // 当前要加载的数据是第几页
    private int page = 1;
    // 推荐数据
    public ShelfRecBookData recBookData;
    /**
     * Created once and reused, so setupFreeRecBook never registers a second listener object.
     */
    private ShelfRecManager.ShelfRecListener loadCallback = null;

    public BookShelfRecPresenter(BookShelfFragment view) {
        super(view);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookCoverView = new GiftController(getView());
        Account.getInstance().addAccountChangeListener(this);
        shelfManager = new ShelfRecManager();
        setupFreeRecBook();
    }

    /**
     * 当前模式为1时初始化推荐数据和加载监听
     */
    private void setupFreeRecBook() {
        // bookList starts as just the placeholder with view type 1111; later pages are inserted
        // before it, so it stays last while more pages remain.
        if (FreeControl.getInstance().getCurrentMode() == 1) {
            bookList = new ArrayList<>();
            recBookData = new ShelfRecBookData();
            recBookData.setViewType(1111);
            bookList.add(recBookData);
            if (loadCallback == null) {
                createLoadCallback();
            }
            shelfManager.setListener(loadCallback);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showGiftIfNeeded();
        // The view only gets the list when the mode is 1 and the list was built in onCreate.
        if (FreeControl.getInstance().getCurrentMode() == 1 && bookList != null && isViewAttached()) {
            getView().setRecBooks(bookList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        PresenterManager.getInstance().showNext();

        // Cloud sync starts after a delay picked from the shelf size: an empty shelf syncs at
        // once, more than 10 × BookImageView.viewHeight books wait 800 ms, any other count waits
        // 500 ms.
        int bookSize = BookShelfCache.getInstance().getBookCount();
        // 书籍较多时延时启动云同步
        int delayTime = bookSize > 10 * BookImageView.viewHeight ? 800 : (bookSize == 0 ? 0 : 500);
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                CloudBookshelfSync.getInstance().resumeSync();
            }
        }, delayTime);

        reportBookshelfExpose();

        // A missing timestamp reads as -1, which onAfterAccountChange also writes, so the elapsed
        // time then exceeds an hour. Refresh in mode 1 when there is no list, only the placeholder
        // is left, or more than 3600000 ms (one hour) passed since page 1 last loaded.
        long refreshTime = SPHelper.getInstance().getLong("free_rec_book_refresh_time", -1);
        if (FreeControl.getInstance().getCurrentMode() == 1 && (bookList == null || bookList.size() == 0 ||
                (bookList.size() == 1 && bookList.get(0) == recBookData)
                || System.currentTimeMillis() - refreshTime > 3600000L)) {
            requestRecBooks(true);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // 界面暂停时暂停云同步
        CloudBookshelfSync.getInstance().pauseSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Account.getInstance().removeAccountChangeListener(this);
    }

    private void showGiftIfNeeded() {
        if (isGiftRequestNeeded()) {
            showGiftCover();
        }
    }

    /**
     * Asks for a gift at most once per day per user: no user name means no request, a stored time
     * of 0 (the default) means request, otherwise request only when the stored time and
     * DATE.getFixedTimeStamp() fall on different days.
     */
    private static boolean isGiftRequestNeeded() {
        final String userName = Account.getInstance().getUserName();
        if (TextUtils.isEmpty(userName)) return false;
        final long lastRequestTime = SPHelper.getInstance().getLong("gift_request_time" + userName, 0);
        if (lastRequestTime != 0) {
            long cureTimeInMillis = DATE.getFixedTimeStamp();
            return !DATE.isSameDayOfMillis(cureTimeInMillis, lastRequestTime);
        }
        return true;
    }

    private void showGiftCover() {
        if (bookCoverView == null) return;
        // The cover is set and registered only when a non-null GiftInfo arrives; a null result
        // leaves the controller as it was.
        bookCoverView.requestGift(new GiftLoadListener() {
            @Override
            public void onGiftLoaded(final GiftInfo giftInfo, final Bitmap bitmap) {
                if (giftInfo == null) return;
                bookCoverView.setGift(giftInfo, bitmap);
                bookCoverView.register();
            }
        });
    }

    @Override
    public boolean onBeforeAccountChange(String accountName, String session) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String accountName, String session) {
        // When the account name is non-empty and equals the session string, the method returns
        // true at once and nothing is reset.
        if (!TextUtils.isEmpty(accountName)
                && accountName.equals(session)) {
            return true;
        }
        // Rebuilds the list as placeholder only and clears the stored refresh time and the loading
        // flag, so the page 1 request below is not blocked by a request still in flight for the
        // old account.
        if (bookList != null) {
            bookList.clear();
            bookList.add(recBookData);
            recBookData.setViewType(1111);
            position = 0;

            SPHelper.getInstance().setLong("free_rec_book_refresh_time", -1);

            getView().setRecBooks(bookList);
            loading = false;
            hasMore = true;

            requestRecBooks(true);
        }
        // An expired gift cover is unregistered unless its action was clicked; the gift check then
        // runs again for the new account.
        if (bookCoverView != null && !bookCoverView.isActionClicked()) {
            if (bookCoverView.isExpired()) {
                bookCoverView.unregister();
            }
        }
        showGiftIfNeeded();
        // Returns true when the account has no session after the change.
        return !Account.getInstance().hasSession();
    }

    /**
     * 处理书架书籍的点击事件
     */
    public void handleBookItemClick(BookItem2 item) {
        // Items of book type 29 are opened by the manager; every other type goes to downloadBook.
        if (item.bookType == 29) {
            shelfManager.openBook(item);
        } else {
            shelfManager.downloadBook(item);
        }
    }

    /**
     * 上报书籍曝光PV
     */
    public void reportBookshelfExpose() {
        if (loaded) {
            // 只加载一次，loaded 保证
            return;
        }
        // loaded is set before the query, so an empty shelf is not queried again on later resumes;
        // the report runs at most once per presenter.
        loaded = true;
        ArrayList<BookItem> localBooks = DBAdapter.getInstance().queryALLBook();
        if (localBooks == null || localBooks.size() == 0) {
            return;
        }
        boolean hasRecBook = false;
        int bookId = 0;
        StringBuilder sb = new StringBuilder();
        // Collects IDs of books whose mBookSrc is 2 into a comma list, e.g. IDs 12 and 34 give
        // "12,34"; bookId ends as the last such ID.
        for (int i = 0; i < localBooks.size(); i++) {
            BookItem book = localBooks.get(i);
            if (book.mBookSrc == 2 ) {
                sb.append(hasRecBook ? "," : "");
                sb.append(book.mBookID);
                hasRecBook = true;
                bookId = book.mBookID;
            }
        }
        if (hasRecBook) {
            EventMapData gqEvent = new EventMapData();
            gqEvent.page_type = "bookshelf";
            gqEvent.page_name = "书架页";
            gqEvent.cli_res_type = "expose";
            gqEvent.cli_res_id = sb.toString();
            Map<String, String> gq_ext = new ArrayMap<>();
            gq_ext.put("book_type", "1");
            // Only the last collected bookId decides the activity_type label; it is empty when
            // TempAssetManager does not report that ID valid.
            gq_ext.put("activity_type", TempAssetManager.getInstance().isValid(String.valueOf(bookId)) ? "限免" : "");
            gqEvent.ext = gq_ext;
            Util.showEvent(gqEvent);
        }
    }

    /**
     * 请求推荐数据
     *
     * @param isFirstPage 是否从头开始请求
     */
    public void requestRecBooks(boolean isFirstPage) {
        // step 1 判断当前是否可以加载
        if (loading) return;

        // step 2 设置重新加载标识
        if (isFirstPage) {
            // Page 1 restarts paging, so a first-page request goes ahead even after earlier pages
            // ran out.
            page = 1;
            hasMore = true;
        }
        // A request is never started while another is in flight, and a later page is never
        // requested after a page reported no more, or past page 5.
        if (!hasMore || page > 5) return;
        // Cleared only by a listener callback or an account change.
        loading = true;
        // step 3 开始加载
        shelfManager.loadRecommendBooks(page);
    }

    /**
     * 上报推荐书籍曝光
     */
    public void openRecBook(int position) {
        // Returns on a null list, a null entry or an entry without books; a single book is
        // reported on its own, more than one as a section.
        if (bookList == null || bookList.get(position) == null ||
                bookList.get(position).getBooks() == null ||
                bookList.get(position).getBooks().size() == 0
                ) {
            return;
        }
        if (bookList.get(position).getBooks().size() == 1) {
            // 上报书籍曝光
            BookEventReporter.exposeShelfRecBook(bookList.get(position).getBooks().get(0));
        } else {
            BookEventReporter.exposeShelfRecSection(bookList.get(position));
        }
    }

    private void createLoadCallback() {
        loadCallback = new ShelfRecManager.ShelfRecListener() {
            @Override
            public void onLoadSuccess(ArrayList<ShelfRecBookData> newRecBooks) {
                // Each success resets the placeholder to view type 1111, undoing a 2222 or 5555
                // set by an earlier failure or empty page.
                recBookData.setViewType(1111);

                int size = 0;
                if (newRecBooks != null) {
                    size = newRecBooks.size();
                }
                // Another page is expected only when this page returned at least 10 items and page
                // is below 5; on page 5 hasMore is false, so the placeholder is dropped and
                // requestRecBooks stops.
                hasMore = (size >= 10 && page < 5);

                if (page == 1) { // 第一页给书架最后添加 loadingBook
                    bookList.clear();
                    bookList.add(recBookData);
                    position = 0;
                }
                if (size > 0) {
                    if (hasMore) {
                        // While more pages remain, new items go before the last entry, the
                        // placeholder: on page 1 the list [placeholder] with 10 results becomes
                        // [10 items, placeholder]. On the last page the placeholder is removed and
                        // items are appended.
                        int index = Math.max(bookList.size() - 1, 0);
                        bookList.addAll(index, newRecBooks);
                    } else {
                        bookList.remove(recBookData);
                        bookList.addAll(newRecBooks);
                    }
                } else { // 无推荐数据
                    // An empty first page keeps the placeholder but switches it to view type 5555;
                    // an empty later page just removes it.
                    if (page == 1) {
                        recBookData.setViewType(5555);
                    } else {
                        bookList.remove(recBookData);
                    }
                }
                // Only a page 1 load records the refresh time that onResume compares against the
                // one-hour limit.
                if (page == 1) {
                    SPHelper.getInstance().setLong("free_rec_book_refresh_time",
                            System.currentTimeMillis());
                }
                if (isViewAttached()) {
                    getView().setRecBooks(bookList);
                }

                // page advances only here, so a failed load leaves it unchanged and the next
                // request asks for the same page.
                page += 1;
                loading = false;
            }

            @Override
            public void onLoadFailed() {
                // On failure the placeholder switches to view type 2222 and the list keeps the
                // items it already had.
                recBookData.setViewType(2222);
                if (isViewAttached()) {
                    getView().setRecBooks(bookList);
                }
                loading = false;
            }

            @Override
            public void onRetry() {
                // Retry drops the placeholder from the list shown; the list is created first if it
                // was never made.
                if (bookList == null) bookList = new ArrayList<ShelfRecBookData>();
                if (isViewAttached()) {
                    bookList.remove(recBookData);
                    getView().setRecBooks(bookList);
                }
                loading = false;
            }
        };
    }

    /**
     * 打开相似内容页面
     */
    public void openSimilarBook(int bookId, int exclusiveBookId) {
        // Nothing happens without an attached view; otherwise bookId and exclusiveBookId go into
        // the bundle for the similarity page route.
        if (!isViewAttached()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("key_similarity_book", bookId);
        bundle.putInt("key_similarity_book_select_id", exclusiveBookId);
        PageRouter.startPage(getView().getActivity(),
                PageRouter.pluginUrl("pluginwebdiff_bookshelf") + "/SimilarityBookFragment", bundle);
    }
}
