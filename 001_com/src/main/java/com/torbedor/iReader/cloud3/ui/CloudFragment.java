/*
 * Builds the cloud page in code: a tab strip of four titles sits over a ViewPager, each page holds
 * a status text and a ListView, and an edit bar sits at the bottom. Load answers arrive through
 * the show* methods. Each of these first compares the request id with its counter and drops stale
 * answers and answers that come before the view exists. It then fills the adapter and sets the
 * status text through showResult. A long press starts one Selection at a time, held in editing,
 * which drives the edit bar until an add, a delete, a back press or an emptied list ends it.
 * handleMessage redraws rows on asset and download messages, and onResume rechecks an item that
 * was opened elsewhere.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookBrowserLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudItem;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.cloud3.vo.EvtaRen;
import com.torbedor.iReader.cloud3.vo.ICloudBookStatus;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.vellelor.xincao.likan.R;

import java.util.ArrayList;
import java.util.List;

import app.evtaren.CloudDatabase;
import cloud.dalvetec.CloudBookUtil;

/**
 * "My cloud": books, audio albums, reservations and notebooks in four tabs. Every load carries a
 * request id from one of the counters below; an answer whose id is no longer current is dropped.
 */
public class CloudFragment extends BaseFragment<CloudPresenter> {

    /**
     * Message id on which this page redraws all four lists; handleMessage consumes it.
     */
    private static final int MSG_ASSET_EXISTS = 920016;
    /**
     * Page and array index of each tab; TAB_TITLES lists the titles in the same order.
     */
    private static final int TAB_BOOK = 0;
    private static final int TAB_ALBUM = 1;
    private static final int TAB_RESERVE = 2;
    private static final int TAB_NOTEBOOK = 3;
    private static final String[] TAB_TITLES = {"书籍", "听书", "预订", "笔记本"};

    /** Request counters: albums, books, notebooks, reservation searches. */
    public int pageOneSel;
    public int reserveTabIndex;
    public int bookTabIndex;
    public int notebookTabIndex;

    /** An item whose buy or detail page was opened; its ownership is checked again on return. */
    public CloudItem pendingBook;

    public int bookSortOrder;
    public int notebookSortOrder;
    public int shelfStatusFilter;
    private int filterType;
    private boolean searchShown;

    private LinearLayout tabStrip;
    private ViewPager pager;
    /**
     * Indexed by the TAB_ constants and filled in onCreateView, so these slots are null before the
     * view exists.
     */
    private final ListView[] lists = new ListView[4];
    private final TextView[] emptyViews = new TextView[4];
    private CloudShelfAdapter bookAdapter;
    private EvtaRenAdapter albumAdapter;
    private CloudReserveAdapter reserveAdapter;
    private CloudNotebookAdapter notebookAdapter;
    /** Shown while a list is in edit mode: adds the selected items to the bookshelf or deletes them. */
    private LinearLayout editBar;
    private TextView addButton;
    private TextView deleteButton;
    /**
     * The Selection now in edit mode, or null. At most one list edits at a time because
     * onLongClick refuses while this is set, and the edit bar buttons act on it.
     */
    private Selection editing;

    /**
     * Told how adding the selected items to the bookshelf goes: 0 started, 1 cancelled, 2 done.
     */
    public interface OnBookOperationListener {
        void onOperationResult(int result);
    }

    /**
     * Reports the scroll direction of a list once the first row has moved more than the threshold.
     */
    abstract class ScrollDirectionListener implements AbsListView.OnScrollListener {
        private final int threshold;
        /**
         * -1 means there is no baseline yet, so the first onScroll only records the position and
         * reports nothing.
         */
        private int lastFirst = -1;
        private int lastTop;

        ScrollDirectionListener(int threshold) {
            this.threshold = threshold;
        }

        abstract void onScrollUp();

        abstract void onScrollDown();

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * Compares the first visible row's index and top edge with the stored baseline. Example
         * with threshold 16: the baseline is row 3 at top 0. A call with row 3 at top -20 gives
         * lastTop - top = 20 > 16, so onScrollUp fires and the baseline becomes -20. A later move
         * to top -10 reports nothing and keeps the old baseline, so small moves add up until they
         * pass the threshold.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View first = view == null ? null : view.getChildAt(0);
            // No child means the list is empty or not laid out yet; the baseline is left untouched
            // so the next call is not compared against a bogus position.
            if (first == null) {
                return;
            }
            int top = first.getTop();
            if (lastFirst >= 0) {
                if (firstVisibleItem > lastFirst || (firstVisibleItem == lastFirst && lastTop - top > threshold)) {
                    onScrollUp();
                } else if (firstVisibleItem < lastFirst || (firstVisibleItem == lastFirst && top - lastTop > threshold)) {
                    onScrollDown();
                }
            }
            // The baseline moves only on a row change or a move past the threshold; if it were
            // updated on every call, slow scrolling would never exceed the threshold.
            if (firstVisibleItem != lastFirst || Math.abs(top - lastTop) > threshold) {
                lastFirst = firstVisibleItem;
                lastTop = top;
            }
        }
    }

    /**
     * One list's selection: a long press on a row starts edit mode with that row selected, the edit
     * bar follows the count, and the end of an add or a delete leaves edit mode.
     */
    private class Selection implements BaseCloudAdapter.SelectionListener, View.OnLongClickListener, OnBookOperationListener {
        private final int tab;
        private final BaseCloudAdapter adapter;

        Selection(int tab, BaseCloudAdapter adapter) {
            this.tab = tab;
            this.adapter = adapter;
        }

        @Override
        public boolean onLongClick(View v) {
            // Refuses while another list is editing, or when the row's tag is not a CloudItem;
            // returning false leaves the long press unconsumed.
            if (editing != null || !(v.getTag() instanceof CloudItem)) {
                return false;
            }
            editing = this;
            adapter.editMode = true;
            // Only the book and album lists can add to the bookshelf, so the add button is hidden
            // for reservations and notebooks.
            addButton.setVisibility(adapter == bookAdapter || adapter == albumAdapter ? View.VISIBLE : View.GONE);
            editBar.setVisibility(View.VISIBLE);
            // The pressed row becomes the first selected item, and notifyDataSetChanged redraws
            // the rows in edit mode.
            adapter.toggleSelection((CloudItem) v.getTag());
            adapter.notifyDataSetChanged();
            return true;
        }

        @Override
        public void onItemClick(View view) {
        }

        @Override
        public void onEmptyChanged(boolean empty) {
            // An emptied list cannot stay in edit mode, so end() runs first. showResult with the
            // adapter's current count then shows the empty text when that count is 0.
            end();
            showResult(tab, true, adapter.getCount());
        }

        @Override
        public void onCountChanged(int count, int shelfCount) {
            // Delete needs at least one selected item. Add needs at least one selected item that
            // is not yet on the shelf. Example: 3 selected, all 3 already on the shelf, gives 3 >
            // 3 false, so add is disabled.
            deleteButton.setEnabled(count > 0);
            addButton.setEnabled(count > shelfCount);
        }

        /** 0 started, 1 cancelled, 2 done: the adding thread reports from its own thread. */
        @Override
        public void onOperationResult(final int result) {
            // A start report changes nothing; the progress dialog and edit mode stay until the add
            // is cancelled or done.
            if (result == 0) {
                return;
            }
            // The shelf under this page reloads on 3004, as it does for books added elsewhere.
            Handler shelf = APP.mBookShelfHandler;
            if (shelf != null) {
                shelf.sendEmptyMessage(3004);
            }
            // View work and the toast are posted to the application's handler rather than done
            // here. A cancel (1) also hides the dialog and ends edit mode, but shows no toast.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    APP.hideProgressDialog();
                    if (result == 2) {
                        APP.showToast(R.string.toast_add_bookshelf_success);
                    }
                    end();
                }
            });
        }

        /** Leaves edit mode; the redrawn rows read again whether each item is on the bookshelf. */
        void end() {
            // Clears the adapter's state even when another Selection is the active one; only the
            // owner of editing hides the bar.
            adapter.editMode = false;
            adapter.clearSelection();
            if (editing == this) {
                editing = null;
                editBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The presenter is set here so that it exists before onCreateView hands mPresenter to every
     * adapter.
     */
    public CloudFragment() {
        super();
        setPresenter(new CloudPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        tabStrip = new LinearLayout(context);
        int padding = Util.dipToPixel2(12);
        // One clickable title per tab, each of equal width (weight 1). A click only moves the
        // pager, so the title index and the page index stay the same.
        for (int i = 0; i < TAB_TITLES.length; i++) {
            // Copied into a final local so that each click listener keeps its own index instead of
            // the loop variable.
            final int tab = i;
            TextView title = new TextView(context);
            title.setText(TAB_TITLES[i]);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, padding, 0, padding);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(tab);
                }
            });
            tabStrip.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabStrip);

        bookAdapter = new CloudShelfAdapter(context);
        bookAdapter.setPresenter(mPresenter);
        albumAdapter = new EvtaRenAdapter(context);
        albumAdapter.setPresenter(mPresenter);
        reserveAdapter = new CloudReserveAdapter(context);
        reserveAdapter.setPresenter(mPresenter);
        notebookAdapter = new CloudNotebookAdapter(context);
        notebookAdapter.setPresenter(mPresenter);
        // The order here must follow TAB_BOOK, TAB_ALBUM, TAB_RESERVE and TAB_NOTEBOOK, because
        // the loop index becomes the Selection's tab and the slot in lists and emptyViews.
        BaseCloudAdapter[] adapters = {bookAdapter, albumAdapter, reserveAdapter, notebookAdapter};
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < adapters.length; i++) {
            // One Selection receives both the selection changes and the long presses for its list,
            // so edit state is kept per list.
            Selection selection = new Selection(i, adapters[i]);
            adapters[i].setSelectionListener(selection);
            adapters[i].setLongClickListener(selection);
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            // Hidden until showLoading or showResult needs it; it sits above the list on the page.
            emptyViews[i] = new TextView(context);
            emptyViews[i].setGravity(Gravity.CENTER);
            emptyViews[i].setPadding(0, padding, 0, padding);
            emptyViews[i].setVisibility(View.GONE);
            page.addView(emptyViews[i]);
            lists[i] = new ListView(context);
            lists[i].setAdapter(adapters[i]);
            lists[i].setOnScrollListener(new CloudFragment$31(this, Util.dipToPixel2(8)));
            // Height 0 with weight 1 lets the list take the space left under the status text.
            page.addView(lists[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            pages.add(page);
        }
        pager = new ViewPager(context);
        pager.setAdapter(new CloudAdapterViewPager(pages));
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // A book row's "Add to bookshelf" adds that book alone, as the selection's add does; its
        // "Open" and "Download" (a book on the shelf) open the kept file or download a missing one.
        final Selection bookSelection = (Selection) bookAdapter.selectionListener;
        // Callbacks from CloudBookUtil.openCloudBook. A ready book opens in the browser at
        // position 0, and the other events only redraw the book rows so their state is read again.
        final CloudBookUtil.CloudOpenListener openListener = new CloudBookUtil.CloudOpenListener() {
            @Override
            public void onBookOpened(int oldBookId, CloudBook book) {
                bookAdapter.notifyDataSetChanged();
            }

            @Override
            public void onBookReady(CloudBook book, ImageView cover) {
                BookBrowserLauncher.openBookBrowser(book.getFilePath(), 0, false, false, false);
            }

            @Override
            public void onFileReady(String path, boolean isBuy) {
                bookAdapter.notifyDataSetChanged();
            }

            @Override
            public void onBookPathReady(int oldBookId, String epubPath) {
                bookAdapter.notifyDataSetChanged();
            }
        };
        // Handles a book row's action button; the view's tag must be the row's CloudBook, and the
        // cast fails otherwise.
        bookAdapter.setStatusListener(new ICloudBookStatus() {
            @Override
            public void onEventChangeStatus(View view) {
                CloudBook book = (CloudBook) view.getTag();
                if (!book.mIsInBookShelf) {
                    // Clearing first makes the add take this book alone and drops any other
                    // selected rows. The result reaches bookSelection's onOperationResult, which
                    // the earlier cast obtained from the selection listener the loop set.
                    bookAdapter.clearSelection();
                    book.mSelect = true;
                    bookAdapter.addToBookshelf(bookSelection);
                } else if (CartoonUtils.isTypeTwo(book.mResType)) {
                    // A comic opens as the shelf opens it, at the place that its shelf row keeps.
                    BookItem item = DBAdapter.getInstance().queryBookID(book.mBookId);
                    // With no shelf row, item is null and parseOpenPosition is passed null; at[0]
                    // and at[1] are then handed on as the place to open.
                    int[] at = CartoonUtils.parseOpenPosition(item == null ? null : item.mReadPosition);
                    CartoonUtils.openCartoonForResult(book.mBookId, at[0], at[1], 0);
                } else {
                    CloudBookUtil.openCloudBook(book, IreaderApplication.getInstance().getHandler(), null, openListener);
                }
            }
        });
        // Created before the buttons because editButton adds each button to editBar; it stays
        // hidden until a long press.
        editBar = new LinearLayout(context);
        editBar.setVisibility(View.GONE);
        addButton = editButton(context, R.string.add_to_bookshelf);
        deleteButton = editButton(context, R.string.cloud_book_delete_button);
        root.addView(editBar);
        return root;
    }

    /**
     * Builds one equal-width bar button. A shared click rule tells add from delete by comparing
     * the clicked view with addButton, and that comparison runs at click time, after addButton has
     * been assigned.
     */
    private TextView editButton(Context context, int text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        int padding = Util.dipToPixel2(12);
        button.setPadding(0, padding, 0, padding);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar is shown only by onLongClick, which sets editing, and is hidden by end()
                // when editing is cleared.
                if (v == addButton) {
                    editing.adapter.addToBookshelf(editing);
                } else {
                    editing.adapter.showRemoveDialog();
                }
            }
        });
        editBar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    public boolean onBackPress() {
        // Back first leaves edit mode and is consumed; the base class handles back only when no
        // list is editing.
        if (editing != null) {
            editing.end();
            return true;
        }
        return super.onBackPress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared after the call so the recheck runs once per return, not on every resume.
        if (pendingBook != null) {
            mPresenter.openCloudItem(pendingBook);
            pendingBook = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_ASSET_EXISTS) {
            refreshLists();
            return true;
        }
        // A book download's progress (121), end (122) or failure (120, 124), sent to the top page as
        // the shelf gets them: its row reads the download's state again.
        if (bookAdapter != null && (msg.what == 121 || msg.what == 122 || msg.what == 120 || msg.what == 124)) {
            // Progress (121) carries a DOWNLOAD_INFO in its data bundle under "downloadInfo"; the
            // other messages carry the file path in obj.
            CloudBook book = bookAdapter.findBookByPath(msg.what == 121
                    ? ((DOWNLOAD_INFO) msg.getData().getSerializable("downloadInfo")).filePathName : (String) msg.obj);
            if (book != null) {
                book.mDownStatus = 0;
                bookAdapter.notifyDataSetChanged();
            }
        }
        // Download messages still go on to the base class after the row update; only
        // MSG_ASSET_EXISTS is consumed here.
        return super.handleMessage(msg);
    }

    private void refreshLists() {
        // All four adapters are created together in onCreateView, so a null bookAdapter means the
        // view does not exist yet and nothing is redrawn.
        if (bookAdapter == null) {
            return;
        }
        bookAdapter.notifyDataSetChanged();
        albumAdapter.notifyDataSetChanged();
        reserveAdapter.notifyDataSetChanged();
        notebookAdapter.notifyDataSetChanged();
    }

    public void showLoading(int tab) {
        // Tabs out of range, or asked for before the view exists, are ignored.
        if (tab >= 0 && tab < emptyViews.length && emptyViews[tab] != null) {
            emptyViews[tab].setText("加载中…");
            emptyViews[tab].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the status text only for a successful, non-empty result. Example: success with 0 items
     * shows "暂无内容", and a failure shows "加载失败" even when count is above 0.
     */
    private void showResult(int tab, boolean success, int count) {
        TextView view = emptyViews[tab];
        if (view == null) {
            return;
        }
        if (success && count > 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(success ? "暂无内容" : "加载失败");
            view.setVisibility(View.VISIBLE);
        }
    }

    public void scrollListToTop(int tab) {
        if (tab >= 0 && tab < lists.length && lists[tab] != null) {
            lists[tab].setSelection(0);
        }
    }

    public void showAlbums(List<EvtaRen> list, boolean success, int requestId) {
        // An answer with a stale request id, or one that arrives before the view exists, is
        // dropped without touching the list.
        if (requestId != pageOneSel || albumAdapter == null) {
            return;
        }
        albumAdapter.setData(list);
        showResult(TAB_ALBUM, success, list == null ? 0 : list.size());
    }

    public void showAlbumList(List<EvtaRen> list, boolean success, int requestId) {
        showAlbums(list, success, requestId);
    }

    /**
     * Books come either as a cursor over the cloud table or as a list.
     */
    public void showBooks(Cursor cursor, List list, boolean success, int requestId) {
        // A dropped answer still has its cursor closed, so the cursor is not left open.
        if (requestId != reserveTabIndex || bookAdapter == null) {
            Util.close(cursor);
            return;
        }
        // Unchecked assignment: the raw list is taken as CloudBook items. A non-null cursor
        // replaces it and is closed once read.
        List<CloudBook> books = list;
        if (cursor != null) {
            books = CloudDatabase.cursorToBooks(cursor);
            Util.close(cursor);
        }
        bookAdapter.setData(books);
        showResult(TAB_BOOK, success, books == null ? 0 : books.size());
    }

    public void showBookList(Cursor cursor, List list, boolean success, int requestId) {
        showBooks(cursor, list, success, requestId);
    }

    public void showNotebooks(List<CloudNotebookBean> list, boolean success, boolean merge, int requestId) {
        if (requestId != bookTabIndex || notebookAdapter == null) {
            return;
        }
        // With merge, the new page is appended to a copy of the current data; for example, 20
        // shown plus 10 new sets 30. The copy leaves the adapter's own list unchanged. With no
        // current data, the new list alone is set.
        if (merge && list != null && notebookAdapter.getData() != null) {
            List<CloudNotebookBean> all = new ArrayList<>(notebookAdapter.getData());
            all.addAll(list);
            list = all;
        }
        notebookAdapter.setData(list);
        showResult(TAB_NOTEBOOK, success, list == null ? 0 : list.size());
    }

    public void showNotebookList(List<CloudNotebookBean> list, boolean success, boolean merge, int requestId) {
        showNotebooks(list, success, merge, requestId);
    }

    /**
     * Unlike the other show methods, this has no request id check; showReserveList adds that
     * check.
     */
    public void showReserveData(CloudReserveBean data, boolean success) {
        if (reserveAdapter == null) {
            return;
        }
        List<CloudReserveBean.ReserveInfo> list = data == null ? null : data.mBookList;
        reserveAdapter.setData(list);
        showResult(TAB_RESERVE, success, list == null ? 0 : list.size());
    }

    public void showReserveList(CloudReserveBean data, boolean success, int requestId) {
        if (requestId == notebookTabIndex) {
            showReserveData(data, success);
        }
    }

    /**
     * The sync flag is passed as success, so an unfinished sync with no books shows the failure
     * text.
     */
    public void setLoadingState(CloudReserveBean data, boolean syncDone) {
        showReserveData(data, syncDone);
    }

    public int getFilterType() {
        return filterType;
    }

    public int getBookSortOrder() {
        return bookSortOrder;
    }

    public int getShelfStatusFilter() {
        return shelfStatusFilter;
    }

    public int getNotebookSortOrder() {
        return notebookSortOrder;
    }

    public boolean isSearchShown() {
        return searchShown;
    }

    void hideTabStrip() {
        if (tabStrip != null) {
            tabStrip.setVisibility(View.GONE);
        }
    }

    void showTabStrip() {
        if (tabStrip != null) {
            tabStrip.setVisibility(View.VISIBLE);
        }
    }

    void hideKeyboard() {
        View view = getView();
        if (view == null) {
            return;
        }
        // Uses the root view's window token; nothing happens when there is no view or no input
        // method service.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
