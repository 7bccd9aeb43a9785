/*
 * Shows the user's cloud book shelf as a paged list so that books can be ticked for adding to an
 * online book list, or, when started for picking, returns one chosen book to the caller. Pages are
 * requested from CloudSyncManager by pageIndex and appended to books. The next page is requested
 * when the list is scrolled to its footer, and a failed page swaps the footer for a reconnect
 * button. Ticks are kept as book ids in selectedIds, which can also be changed through the public
 * selectBook and unselectBook. They are sent to BookListService by submitSelection when the
 * toolbar menu is used or the screen closes. The source extra decides whether leaving opens the
 * online book list, sets a result code, or just closes.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.booklist.BookListService;
import cloud.dalvetec.CloudSyncManager;
import app.relation.PlayEntryUtils;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudListCallback;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.util.ArrayList;
import java.util.List;

public class ActivityBookListAddBook extends ActivityBase {
    /**
     * Intent and saved-state keys. The list id is required, the name becomes the toolbar title,
     * and the count seeds the 300-book limit check.
     */
    public static final String EXTRA_BOOK_LIST_ID = "BOOK_LIST_ID";
    public static final String EXTRA_BOOK_LIST_NAME = "BOOK_LIST_NAME";
    public static final String EXTRA_BOOK_LIST_BOOK_COUNT = "BOOK_LIST_BOOK_COUNT";
    public static final String EXTRA_FROM_SOURCE = "FROM_SOURCE";

    /**
     * Values read from EXTRA_FROM_SOURCE. NO_SOURCE is the default, and in that mode closing
     * submits the ticks and then opens the online book list.
     */
    private static final int NO_SOURCE = -1;
    public static final int SOURCE_PICK = 1;
    public static final int SOURCE_SHELF = 2;
    public static final int SOURCE_DETAIL = 3;
    /**
     * Keys of the result intent that returnPickedBook sends back in pick mode.
     */
    public static final String EXTRA_BOOK_NAME = "bookName";
    public static final String EXTRA_BOOK_ID = "bookId";
    public static final String EXTRA_BOOK_AUTHOR = "bookAuthor";
    public static final String EXTRA_COVER_URL = "coverUrl";
    public static final String EXTRA_BUNDLE = "bundle";

    private int bookListId;
    private String bookListName = "";
    /**
     * Number of books in the list as this screen counts it. It starts from the intent extra, moves
     * up or down by one on each tick in the cloud list, and is checked against the 300 limit.
     */
    private int bookCount;
    /**
     * Next page to request from the cloud shelf. It starts at 1 in onCreate and grows by one only
     * after a page has been appended.
     */
    private int pageIndex;
    /**
     * Set before a scroll-triggered load and cleared in both load callbacks, so a second page
     * request is not started by scrolling while one is in flight.
     */
    private boolean loading = false;
    /**
     * Set once the cloud shelf turns out empty and the search panel is the only view. After that,
     * back closes the screen instead of returning to the hidden list.
     */
    private boolean searchMode = false;
    /**
     * True only when finish is reached from back, navigation or a successful menu submit. It sends
     * finish down the submit-and-open path in the default mode.
     */
    private boolean finishRequested = false;

    private LinearLayout footerView;
    private LinearLayout reconnectView;
    /**
     * Books of all pages loaded so far, in arrival order; the adapter reads straight from this
     * list.
     */
    private ArrayList<CloudBook> books = new ArrayList<>();
    /**
     * Ids of ticked books, kept free of duplicates by addSelectedId and cleared after a successful
     * submit.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();

    private ListView bookListView;
    private BaseAdapter adapter;
    private View cloudView;
    private TextView countView;
    private View emptyView;
    private BookListSearchBookFrameLayout searchView;
    private PlayTrendsView playTrendsView;

    private int source = NO_SOURCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (intent != null) {
            // A missing list id reads as 0, which closes the screen below.
            this.bookListId = intent.getIntExtra(EXTRA_BOOK_LIST_ID, 0);
            this.bookListName = intent.getStringExtra(EXTRA_BOOK_LIST_NAME);
            this.bookCount = intent.getIntExtra(EXTRA_BOOK_LIST_BOOK_COUNT, 0);
            source = intent.getIntExtra(EXTRA_FROM_SOURCE, NO_SOURCE);
        }

        // On re-creation the saved id replaces the intent's; the book count is still taken only
        // from the intent.
        if (savedInstanceState != null) {
            bookListId = savedInstanceState.getInt(EXTRA_BOOK_LIST_ID);
            bookListName = intent.getStringExtra(EXTRA_BOOK_LIST_NAME);
        }

        if (bookListId == 0) {
            this.finish();
        }

        setContentView(R.layout.book_list__add_book_view);
        cloudView = findViewById(R.id.book_list__add_book_view__cloud);
        searchView = (BookListSearchBookFrameLayout) findViewById(R.id.book_list__add_book_view__search);
        // Hands the list id and this activity to the search panel.
        searchView.attach(bookListId, this);

        if (bookCount != 0) {
            searchView.setBookListTotalCount(bookCount);
        }

        bookListView = (ListView) findViewById(R.id.book_list__add_book_view__cloud_book_list);
        emptyView = findViewById(R.id.book_list__add_book_view__empty);
        ((TextView) this.findViewById(R.id.common_left_title_tv)).setText(R.string.book_list__cloud_book_shelf__title);
        countView = (TextView) this.findViewById(R.id.common_right_content_tv);
        View inputView = findViewById(R.id.book_list__add_book_view__input_view);
        RoundRectDrawable bg = new RoundRectDrawable(0);
        bg.setFrameColor(Color.rgb(0xcc, 0xcc, 0xcc));
        bg.setHasFrame(true);
        // Tapping the search box swaps the cloud list for the search panel and opens the keyboard
        // on its input; handleBack swaps them back.
        inputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setVisibility(View.VISIBLE);
                cloudView.setVisibility(View.GONE);
                UiUtil.requestVirtualKeyboard(ActivityBookListAddBook.this, searchView.getInputView());
            }
        });
        inputView.setBackgroundDrawable(bg);
        // Page numbers start at 1, and setupList then requests the first page.
        pageIndex = 1;
        this.setupList();
    }

    /**
     * True when at least one id is ticked. It must be read before a submit, since a successful
     * submit clears the list.
     */
    protected boolean hasSelectedBooks() {
        return selectedIds != null && selectedIds.size() > 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_BOOK_LIST_ID, bookListId);
        outState.putString(EXTRA_BOOK_LIST_NAME, bookListName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    public void selectBook(String bookId) {
        addSelectedId(bookId);
    }

    public void unselectBook(String bookId) {
        removeSelectedId(bookId);
    }

    /**
     * Linear scan by string equality; bookId must not be null. Used both when drawing rows and
     * when deciding what a tap does.
     */
    public boolean isSelected(String bookId) {
        for (String id : selectedIds) {
            if (bookId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Back first closes a search panel opened from the input box. When the panel is the only view
     * (searchMode) or is already hidden, back marks the close as requested and finishes.
     */
    private void handleBack() {
        if (searchView.getVisibility() == View.VISIBLE && !searchMode) {
            UiUtil.hideVirtualKeyboard(this, searchView.getInputView());
            searchView.setVisibility(View.GONE);
            cloudView.setVisibility(View.VISIBLE);
        } else {
            finishRequested = true;
            finish();
        }
    }

    /**
     * In the default mode a requested close first submits the ticks. It then closes and opens the
     * online book list for this id whether or not the submit worked, showing the error message on
     * failure. In pick, shelf and detail modes, or without a request, it goes to exitActivity.
     */
    @Override
    public void finish() {

        if (finishRequested && !isPickMode() && !isShelfMode() && !isDetailMode()) {
            submitSelection(new BookListService.AddBookCallback() {
                @Override
                public void onAddBookSuccess() {
                    ActivityBookListAddBook.super.finish();
                    BookListNavigator.startOnline(ActivityBookListAddBook.this, "" + bookListId);
                }

                @Override
                public void onAddBookError(int code, String message) {
                    APP.showToast(message);
                    ActivityBookListAddBook.super.finish();
                    BookListNavigator.startOnline(ActivityBookListAddBook.this, "" + bookListId);
                }
            });
        } else {
            // exitActivity sends any ticks still held in the background and does not wait for the
            // reply.
            exitActivity();
        }
    }

    /**
     * Builds the footer, the adapter over books, the tap handler that toggles ticks and the scroll
     * listener that pages in more books, then asks for the first page.
     */
    private void setupList() {
        // The footer must exist before the first load, because loadBooks shows its loading row.
        addFooter();
        adapter = new BaseAdapter() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = LayoutInflater.from(ActivityBookListAddBook.this);
                View v;
                // Rows are reused when the ListView passes one back. Every view is reset below, so
                // a reused row shows nothing from its previous book.
                if (convertView == null) {
                    v = inflater.inflate(R.layout.book_list__clound_book_item_view, parent, false);
                } else {
                    v = convertView;
                }
                CloudBook book = (CloudBook) getItem(position);
                // getItem returns null past the end of books, so such a row is returned untouched.
                if (book == null)
                    return v;

                View bookRoot = v.findViewById(R.id.book_list__clound_book_item_view__book_root);
                bookRoot.setVisibility(View.VISIBLE);
                String showName = PATH.getBookNameNoQuotation(book.getBookName());

                ImageView coverView = (ImageView) v.findViewById(R.id.book_list__clound_book_item_view__book_icon);
                // Covers are looked up locally by display name under the cover directory, at the
                // size of the placeholder cover.
                String coverPath = PATH.getCoverDir() + showName + ".jpg";

                Bitmap defaultBitmap = VolleyLoader.getInstance().get(ActivityBookListAddBook.this, R.drawable.booklist_channel_cover);
                int width = defaultBitmap.getWidth();
                int height = defaultBitmap.getHeight();

                Bitmap coverbit = VolleyLoader.getInstance().getCachedBitmap(coverPath, width, height);
                DrawableCover cd;
                // A reused row keeps its DrawableCover. Setting mCoverPath to this book's path
                // lets the listeners below drop replies meant for the row's earlier book.
                if (coverView.getDrawable() != null && coverView.getDrawable() instanceof DrawableCover) {
                    cd = (DrawableCover) coverView.getDrawable();
                } else {
                    cd = new DrawableCover(ActivityBookListAddBook.this, null, defaultBitmap, null, book.mResType);
                    coverView.setImageDrawable(cd);
                }
                cd.mCoverPath = coverPath;

                // With no usable cached bitmap, the placeholder animation starts and the cover is
                // downloaded by book id; books without an id keep the placeholder.
                if (BitmapUtil2.isRecycled(coverbit)) {
                    // 网络下载
                    cd.resetAnim(coverView);
                    String mBookId = book.getBookId();
                    if (!StringUtil.isEmpty(mBookId)) {
                        String requestUrl = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + mBookId);
                        final DrawableCover coverDrawable = cd;
                        VolleyLoader.getInstance().get(requestUrl, cd.mCoverPath, new ImageListener() {

                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                                // An error carrying another cache key belongs to a book this row
                                // no longer shows, so it is ignored. Otherwise the default cover
                                // replaces the placeholder.
                                if (error == null || !error.mCacheKey.equals(coverDrawable.mCoverPath)) {
                                    return;
                                }

                                Bitmap defaultBitmap = VolleyLoader.getInstance().get(ActivityBookListAddBook.this,
                                        R.drawable.book_cover_default);
                                coverDrawable.resetDefaultBitmap(defaultBitmap);
                                coverDrawable.invalidateSelf();
                            }

                            @Override
                            public void onResponse(ImageContainer response, boolean isImmediate) {
                                // Only a live bitmap whose key still matches the row's current
                                // path is drawn.
                                if (!BitmapUtil2.isRecycled(response.mBitmap) && response.mCacheKey.equals(coverDrawable.mCoverPath)) {
                                    coverDrawable.setCoverAnim(response.mBitmap, coverView);
                                    coverDrawable.invalidateSelf();
                                }
                            }
                        }, width, height);
                    }
                } else {
                    // 本地
                    cd.setCover(coverbit);
                    cd.invalidateSelf();
                }
                TextView bookName = (TextView) bookRoot.findViewById(R.id.book_list__clound_book_item_view__book_name);
                bookName.setText(showName);
                TextView bookAuthor = (TextView) bookRoot.findViewById(R.id.book_list__clound_book_item_view__author);
                bookAuthor.setText(book.mAuthor);

                View addView = v.findViewById(R.id.book_list__clound_book_item_view__add);
                View deleteView = v.findViewById(R.id.book_list__clound_book_item_view__delete);
                // In pick mode a tap returns the book, so both markers are hidden. Otherwise
                // exactly one of them shows, chosen by the book's tick state.
                if (isPickMode()) {
                    addView.setVisibility(View.GONE);
                    deleteView.setVisibility(View.GONE);
                } else {
                    RoundRectDrawable addBg = new RoundRectDrawable(0);
                    addBg.setFrameColor(Color.rgb(0xe8, 0x55, 0x4d));
                    addBg.setHasFrame(true);
                    RoundRectDrawable addBgPressed = new RoundRectDrawable(0);
                    addBgPressed.setFrameColor(Color.rgb(0xc2, 0x44, 0x3e));
                    addBgPressed.setHasFrame(true);
                    addView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(addBg, addBgPressed));

                    RoundRectDrawable deleteBg = new RoundRectDrawable(0);
                    deleteBg.setFrameColor(Color.rgb(0x99, 0x99, 0x99));
                    deleteBg.setHasFrame(true);
                    deleteView.setBackgroundDrawable(deleteBg);

                    if (isSelected(book.getBookId())) {
                        addView.setVisibility(View.GONE);
                        deleteView.setVisibility(View.VISIBLE);
                    } else {
                        addView.setVisibility(View.VISIBLE);
                        deleteView.setVisibility(View.GONE);
                    }
                }
                return v;
            }

            @Override
            public Object getItem(int position) {
                // Positions at or past books.size() map to null. The footer sits at that position,
                // so a tap on it reaches the click handler as a null book.
                if (position >= books.size()) {
                    return null;
                }
                return books.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public int getCount() {
                return books.size();
            }
        };
        bookListView.setAdapter(adapter);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CloudBook book = (CloudBook) adapter.getItem(position);
                if (book != null) {
                    // In pick mode the tapped book goes back to the caller with an empty cover
                    // URL, and nothing is ticked.
                    if (tryPickBook(book.getBookName(), book.getBookId(), book.mAuthor, "")) {
                        return;
                    }
                }
                // Adding stops at 300 books, but unticking is still allowed at the limit. For
                // example, with bookCount 300, tapping an unticked book only shows a toast, while
                // tapping a ticked one drops the count to 299.
                if (book != null && !isSelected(book.getBookId()) && bookCount >= 300) {
                    APP.showToast(APP.getString(R.string.booklist_most_add_book_numbers));
                    return;
                }
                View addView = view.findViewById(R.id.book_list__clound_book_item_view__add);
                View deleteView = view.findViewById(R.id.book_list__clound_book_item_view__delete);
                if (book != null) {
                    ArrayMap<String, String> map;
                    // Each tap flips the tick and logs it with tg 0 for removal or 1 for adding.
                    // It then moves bookCount by one and swaps the row's markers without redrawing
                    // the list.
                    if (isSelected(book.getBookId())) {
                        map = new ArrayMap<>();
                        map.put("tg", "0");
                        map.put("page", "2");
                        BEvent.event("bookPlus_search", map);
                        unselectBook(book.getBookId());
                        bookCount--;
                        addView.setVisibility(View.VISIBLE);
                        deleteView.setVisibility(View.GONE);
                    } else {
                        map = new ArrayMap<>();
                        map.put("tg", "1");
                        map.put("page", "2");
                        BEvent.event("bookPlus_search", map);
                        selectBook(book.getBookId());
                        bookCount++;
                        addView.setVisibility(View.GONE);
                        deleteView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Clears any earlier books before the first page request.
        books.clear();
        loadBooks();

        APP.setPauseOnScrollListener(bookListView, new AbsListView.OnScrollListener() {
            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                LOG.I("LOG", "onScrollStateChanged:" + scrollState);
                // The next page loads only when scrolling stops with the last book row in view and
                // the footer is still attached. No load may be running and the reconnect button
                // must be hidden, so after an error only a tap on reconnect retries.
                if (scrollState == SCROLL_STATE_IDLE && lastVisibleItem == adapter.getCount() - 1
                        && bookListView.getFooterViewsCount() > 0 && !loading &&
                        reconnectView.getVisibility() == View.GONE) {
                    loading = true;
                    loadBooks();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first minus one gives the last visible position and the second steps back
                // over the footer. For example, with 20 books the footer is at position 20; first
                // visible 12 and 9 visible gives 12 + 9 - 2 = 19, which equals getCount() - 1, so
                // loading starts.
                lastVisibleItem = firstVisibleItem + visibleItemCount - 1 - 1;
            }
        });
    }

    /**
     * Returns true and sends the book back only in pick mode; in other modes the tap is left to
     * the caller.
     */
    public boolean tryPickBook(String bookName, String bookId, String author, String coverUrl) {
        if (isPickMode()) {
            returnPickedBook(bookName, bookId, author, coverUrl);
            return true;
        }
        return false;
    }

    public boolean isPickMode() {
        return source == SOURCE_PICK;
    }

    public boolean isShelfMode() {
        return source == SOURCE_SHELF;
    }

    public boolean isDetailMode() {
        return source == SOURCE_DETAIL;
    }

    /**
     * The result code is SOURCE_PICK, so the caller has to check for that value. In pick mode
     * finish then takes the exitActivity path.
     */
    private void returnPickedBook(String bookName, String bookId, String author, String coverUrl) {
        Intent result = new Intent();
        result.putExtra(EXTRA_BOOK_NAME, bookName);
        result.putExtra(EXTRA_BOOK_ID, bookId);
        result.putExtra(EXTRA_BOOK_AUTHOR, author);
        result.putExtra(EXTRA_COVER_URL, coverUrl);
        setResult(SOURCE_PICK, result);
        finish();
    }

    /**
     * Requests the page at pageIndex. pageIndex only moves once a page has been appended, so after
     * a failure the same page is asked for again.
     */
    private void loadBooks() {
        showLoadingFooter();
        CloudSyncManager.getInstance().syncBookListPage(new CloudListCallback<CloudBook>() {
            @Override
            public void onLoaded(int page, List<CloudBook> list, int totalPage, int totalCount) {
                onBooksLoaded(list, totalPage, totalCount);
                // loading is cleared right away, before the posted list update has run.
                loading = false;
                APP.hideProgressDialog();
            }

            @Override
            public void onError(String error) {
                loading = false;
                APP.showToast(R.string.tip_net_error);
                showReconnect();
                APP.hideProgressDialog();
            }
        }, pageIndex);
    }

    /**
     * The bookCount parameter is the shelf total from the server and hides the field; it only
     * fills the count label.
     */
    private void onBooksLoaded(final List<CloudBook> _books, final int totalPage, final int bookCount) {
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                countView.setText(String.format(getResources().getString(R.string.book_list__general_title__book_count),
                        bookCount));
                // An empty first page means an empty cloud shelf, so the screen switches to
                // search. An empty later page falls through and appends nothing.
                if ((_books == null || _books.isEmpty()) && adapter.getCount() == 0) {
                    // 云书架没有书时直接显示搜索
                    showEmptySearch();
                    return;
                }

                int loadedCount = _books == null ? 0 : _books.size();
                // Sets each book's download state from disk or the download queue: 4 when the file
                // already exists, or 1 when the queue holds a task for its path with
                // downloadStatus 1. Other books keep their own value.
                for (int i = 0; i < loadedCount; i++) {
                    CloudBook book = _books.get(i);
                    String path = book.getFilePath();
                    if (FILE.isExist(path)) {
                        book.mDownStatus = 4;
                    } else {
                        DOWNLOAD_INFO info = DownloadManager.getInstance().getTaskInfo(path);
                        if (info != null && info.downloadStatus == 1) {
                            book.mDownStatus = 1;
                        }
                    }
                }
                // The footer is removed once the last page is in. With totalPage 3, pages 1 and 2
                // leave it; page 3 gives 3 >= 3 and removes it, which also stops further scroll
                // loads.
                if (pageIndex >= totalPage) {
                    removeFooter();
                }
                if (_books != null) {
                    for (CloudBook b : _books) {
                        books.add(b);
                    }
                }

                adapter.notifyDataSetChanged();
                // Advanced only after the page has been appended.
                pageIndex++;

            }
        });
    }

    /**
     * Puts the search panel and the empty hint in place of the list. searchMode keeps back from
     * returning to the hidden list.
     */
    private void showEmptySearch() {

        searchMode = true;
        cloudView.setVisibility(View.GONE);
        bookListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        searchView.setVisibility(View.VISIBLE);
        UiUtil.requestVirtualKeyboard(this, searchView.getInputView());

    }

    @SuppressLint("InflateParams")
    private void addFooter() {
        // Guarded so that the footer is added at most once. reconnectView lives inside it and is
        // hidden while a page loads.
        if (bookListView.getFooterViewsCount() > 0)
            return;
        footerView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.cloud_note_book_footer, null);
        reconnectView = (LinearLayout) footerView.findViewById(R.id.reConnection);
        bookListView.addFooterView(footerView);
        reconnectView.setOnClickListener(reconnectListener);
    }

    private void removeFooter() {
        if (bookListView.getFooterViewsCount() != 0)
            bookListView.removeFooterView(footerView);
    }

    /**
     * Runs on the calling thread, whereas showReconnect is posted through the handler from the
     * error callback.
     */
    private void showLoadingFooter() {
        footerView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        reconnectView.setVisibility(View.GONE);
    }

    private void showReconnect() {
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                footerView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                reconnectView.setVisibility(View.VISIBLE);
            }
        });

    }

    private View.OnClickListener reconnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Retries the same page, since a failed load does not advance pageIndex.
            if (v == reconnectView) {
                loadBooks();
            }
        }
    };

    /**
     * An id that is already held is ignored, so the list acts as a set kept in insertion order.
     */
    private void addSelectedId(String id) {
        for (String _id : selectedIds) {
            if (id.equals(_id)) {
                return;
            }
        }
        selectedIds.add(id);
    }

    /**
     * Removes only the first match and returns at once, so the list is never iterated again after
     * it has been changed.
     */
    private void removeSelectedId(String id) {
        for (String _id : selectedIds) {
            if (id.equals(_id)) {
                selectedIds.remove(_id);
                return;
            }
        }
    }

    /**
     * With no ticks it reports success at once, on the calling thread and without any request.
     * Otherwise it sends the ids as one array to BookListService. On either reply it hides the
     * progress dialog and runs the follow-up on the main looper.
     */
    private void submitSelection(BookListService.AddBookCallback callback) {
        ArrayList<String> selectedIds = this.selectedIds;
        if (selectedIds == null || selectedIds.size() == 0) {
            if (callback != null) {
                callback.onAddBookSuccess();
            }
            return;
        }
        String[] bids = new String[selectedIds.size()];
        int i = 0;
        for (String id : selectedIds) {
            bids[i++] = id;
        }

        APP.showProgressDialog(getResources().getString(R.string.bksh_dialog_processing));
        BookListService.getInstance().addBooks(bookListId, bids, new BookListService.AddBookCallback() {
            @Override
            public void onAddBookSuccess() {
                APP.hideProgressDialog();
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The ticks are cleared before the callback runs, so a finish called from
                        // it finds nothing left to send.
                        ActivityBookListAddBook.this.selectedIds.clear();
                        if (callback != null) {
                            callback.onAddBookSuccess();
                        }
                    }
                });
            }

            @Override
            public void onAddBookError(final int code, final String message) {
                APP.hideProgressDialog();
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // With a callback, the ticks stay after an error and the callback decides
                        // what follows; with no callback they are dropped.
                        if (callback != null) {
                            callback.onAddBookError(code, message);
                        } else {
                            ActivityBookListAddBook.this.selectedIds.clear();
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts any pending submit without waiting, closes the screen and plays the slide-out
     * animation; a later reply only clears the ticks.
     */
    private void exitActivity() {
        submitSelection(null);
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Sets result 4358 in shelf mode or 4359 in detail mode, and only when books were ticked
     * before the submit; otherwise the result is left as it was.
     */
    private void setResultCode(boolean hasBook) {
        if (hasBook && source == SOURCE_SHELF) {
            setResult(4358);
        }
        if (hasBook && source == SOURCE_DETAIL) {
            setResult(4359);
        }
    }

    /**
     * The title is the list name, and the submit menu is left out in pick mode.
     */
    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(bookListName);
        mToolbar.setTitleTextColor(Color.rgb(0xe6, 0x56, 0x4e));
        if (!isPickMode()) {
            mToolbar.inflateMenu(R.menu.menu_booklist_addbook);
        }
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int mPadding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(mPadding, mPadding, mPadding, mPadding);
        mToolbar.addPlayTrendsView(playTrendsView);
        PlayEntryUtils.addView(playTrendsView);
    }

    /**
     * Logs the submit with the tick count, and page 1 when the search panel shows or 2 when it
     * does not. hasBook is read before the submit clears the ticks. On success the result code is
     * set and finish runs with a close requested. In the default mode the ticks are already
     * cleared, so finish's own submit succeeds at once and opens the online book list; shelf and
     * detail modes go to exitActivity. On error only a toast shows and the screen stays.
     */
    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("num", "" + selectedIds.size());
        if (searchView.getVisibility() == View.VISIBLE) {
            map.put("page", "1");
        } else {
            map.put("page", "2");
        }
        BEvent.event("bookPlus_submit", map);
        final boolean hasBook = hasSelectedBooks();
        submitSelection(new BookListService.AddBookCallback() {
            @Override
            public void onAddBookSuccess() {
                setResultCode(hasBook);
                finishRequested = true;
                finish();
            }

            @Override
            public void onAddBookError(int code, String message) {
                APP.showToast(message);
            }
        });
        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onNavigationClick(View v) {
        handleBack();
    }

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }
}
