/*
 * Shows a bottom dialog listing the user's book lists so the given book ids can be added to one of
 * them, and offers a second dialog for creating a new list that contains those books. The list
 * starts with entries passed in by the caller and, while more pages exist, fetches further pages
 * of 10 from BookListService as the user scrolls to the end. Service callbacks are posted to the
 * main looper before they touch views or the shared `books`, `page`, `hasMore` and `loading`
 * state. Tapping a list that already contains the books opens that list, tapping any other list
 * adds the books to it, and tapping the header opens the create dialog.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.booklist.BookListActionListener;
import com.torbedor.iReader.online.ui.booklist.BookListItem;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.booklist.BookListService;
import app.booklist.PagedResult;
import app.booklist.ValueResult;

import java.util.ArrayList;
import java.util.HashMap;

public class Add2BookListDialogHelper {

    private Context context;
    private Handler handler;
    private ZYDialog dialog;
    private String[] bookIds;
    private ListView bookListView;

    private ArrayList<BookListItem> books = new ArrayList<>();
    private View headerView = null;
    private View loadingView = null;
    private View contentView = null;
    private AnimationDrawable loadingAnimation = null;
    private LinearLayout reConnectView;

    private boolean loading = false;
    private boolean hasMore = false;
    private int page = 1;
    private View tipsView;
    private boolean showTips = false;
    private final BookListActionListener callback;

    /**
     * Builds the views and the dialog and shows it at once, so a caller only has to construct the
     * helper. The initial `books` are copied into the helper's own list, and a null array just
     * leaves it empty.
     */
    public Add2BookListDialogHelper(Context context, boolean showTips, BookListItem[] books, String[] bookIds, boolean hasMore, BookListActionListener callback) {
        this.callback = callback;
        this.hasMore = hasMore;
        this.showTips = showTips;
        // `page` is passed to the fetch as its second argument and moves in steps of 10, the same
        // as the page size. With `hasMore` set it starts at 11, so the first fetch skips past the
        // 10 entries assumed to be already in `books`.
        if (this.hasMore) {
            page += 10;
        }
        this.context = context;
        this.bookIds = bookIds;
        // Service callbacks may arrive off the main thread, and this handler moves their UI work
        // back onto the main looper.
        handler = new Handler(context.getMainLooper());
        if (books != null) {
            for (BookListItem book : books) {
                this.books.add(book);
            }
        }
        // `initViews` must run before the dialog is created, because `getContentView` returns null
        // until `contentView` has been inflated.
        initViews();
        dialog = ZYDialog.newDialog(context).setGravity(Gravity.BOTTOM).setContent(getContentView()).create();
        showDialog();
    }

    /**
     * Called on the main thread, from the reconnect click or from a scroll. It shows the spinner
     * row and hides the reconnect row in the footer.
     */
    private void showLoading() {
        loadingAnimation.start();
        loadingView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        reConnectView.setVisibility(View.GONE);
    }

    /**
     * Posted to the handler so that the service's failure path can call it from any thread.
     * Showing the reconnect row also stops automatic paging, because `scrollListener` only loads
     * while that row is gone.
     */
    private void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingAnimation.stop();
                loadingView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                reConnectView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Inflates the loading footer, the header with the optional tips line, and the list, then
     * wires up the adapter and the click and scroll listeners.
     */
    @SuppressLint("InflateParams")
    private void initViews() {

        LayoutInflater mInflater = LayoutInflater.from(context);
        loadingView = mInflater.inflate(R.layout.online_loading_prompt_view, null);
        loadingAnimation = (AnimationDrawable) loadingView.findViewById(R.id.online_loading_prompt_view__image).getBackground();
        reConnectView = (LinearLayout) loadingView.findViewById(R.id.reConnection);
        reConnectView.setOnClickListener(footerClickListener);

        headerView = mInflater.inflate(R.layout.book_list__add2_book_list_dialog__book_list_header, null);
        tipsView = headerView.findViewById(R.id.tv_add_book_list_tips);
        tipsView.setVisibility(showTips ? View.VISIBLE : View.GONE);
        headerView.setOnClickListener(headerClickListener);

        contentView = LayoutInflater.from(context).inflate(R.layout.book_list__add_to_book_list_dialog, null, false);
        bookListView = (ListView) contentView.findViewById(R.id.book_list__add_to_book_list_dialog__list);

        // Adding the header shifts adapter positions by one, so the item listener reads items
        // through `parent.getAdapter()`, which accounts for the header and footer.
        bookListView.addHeaderView(headerView);

        // The footer is added only when more pages exist. Once the last page arrives,
        // `fetchBookList` removes it again.
        if (hasMore) {
            bookListView.addFooterView(loadingView);
        }
        bookListView.setAdapter(adapter);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For the header or footer rows the wrapping adapter returns null rather than a
                // `BookListItem`, so those taps end at the null check below.
                final BookListItem book = (BookListItem) parent.getAdapter().getItem(position);
                if (book == null) return;
                // A list flagged as already containing the books is opened in the online book-list
                // screen instead of being added to again.
                if (book.isContain) {
                    String bookListId = book.id;
                    BookListNavigator.startOnline(APP.getCurrActivity(), bookListId);
                    dismissDialog();
                } else {
                    // The list id is parsed as an int before the add call, so `book.id` must hold
                    // a decimal integer.
                    final int bookListIdValue = Integer.valueOf(book.id);
                    BookListService.getInstance().addBooks(bookListIdValue, bookIds, new BookListService.AddBookCallback() {
                        @Override
                        public void onAddBookSuccess() {
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialog();
                                    APP.showToast(R.string.book_list__general__add_book_success_toast);
                                    if (callback != null) {
                                        callback.onSuccess(bookListIdValue);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAddBookError(final int code, final String message) {
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Error code 31206 closes the dialog and shows the repetition
                                    // toast. Every other code keeps the dialog open and shows the
                                    // server's message. In both cases the callback gets `onError`.
                                    if (31206 == code) {
                                        dismissDialog();
                                        APP.showToast(R.string.book_list__general__add_book_repetition_toast);
                                    } else {
                                        APP.showToast(message);
                                    }
                                    if (callback != null) {
                                        callback.onError();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        // The scroll listener is passed through `APP.setPauseOnScrollListener`, which takes it
        // together with the list view.
        APP.setPauseOnScrollListener(bookListView, scrollListener);
    }

    /**
     * Returns null only if called before `initViews`. The constructor calls it afterwards, so the
     * dialog always gets the inflated layout.
     */
    public ViewGroup getContentView() {
        return contentView != null ? (ViewGroup) contentView : null;
    }

    //加载下一页
    private void loadNextPage() {
        showLoading();
        fetchBookList();
    }

    /**
     * Fetches one page of 10 entries starting at `page`. `loading` stays true until a callback
     * clears it on the main thread, and while it is true the scroll listener will not start
     * another fetch.
     */
    private void fetchBookList() {
        loading = true;
        // The page size of 10 here has to match the steps of 10 used for `page` in the constructor
        // and in the success branch.
        BookListService.getInstance().fetchMyBookList(3, page, 10, "", new BookListService.FetchMyBookListCallback() {
            @Override
            public void onFetchMyBookListSuccess(final PagedResult<BookListItem[]> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        loadingAnimation.stop();

                        // An empty or null page is handled like a failure. The spinner stops and
                        // the reconnect row appears, while `hasMore` and the footer stay as they
                        // were.
                        if (result == null || result.data.length == 0) {
                            hideLoading();
                        } else {
                            for (BookListItem book : result.data) {
                                books.add(book);
                            }
                            // `page` is the offset requested, so more entries remain if the next
                            // offset still fits within `totalRecord`. With `page` at 11 and 25
                            // records, 21 <= 25 keeps `hasMore` true and `page` becomes 21. On the
                            // next fetch, 31 <= 25 is false, so the footer is removed.
                            hasMore = page + 10 <= result.totalRecord;
                            page += 10;
                            if (!hasMore) {
                                bookListView.removeFooterView(loadingView);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onFetchMyBookListError(int code, String message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Shows the shared alert dialog with a text field for naming a new book list, optionally with
     * a tips view stacked above it. Confirming creates the list with `bookIds` already in it. The
     * activity supplies the alert controller, so only one such dialog is driven through it at a
     * time.
     */
    public static void showBookListDialog(final ActivityBase activity, final String[] bookIds, boolean showTips, final BookListActionListener callback) {

        final AlertDialogController alertController = activity.getAlertDialogController();
        // A one-element array lets the anonymous callbacks change this flag. It is set before the
        // request and cleared only on error, so after a success any further confirm taps are
        // ignored.
        final boolean[] isCreating = {false};
        final EditText editText = EditDialogHelper.getView(activity, APP.getString(R.string.book_list__general__input_hint), 15);
        alertController.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object object) {
                UiUtil.hideVirtualKeyboard(activity, editText);
                // Every event first hides the keyboard. Event 1 then returns, and only event 11
                // goes on to create a list.
                if (which == 1)
                    return;
                if (which == 11) {
                    String title = editText.getText().toString().trim();
                    // The title is trimmed first, so a name made only of spaces is rejected with
                    // the input-null toast and nothing is sent.
                    if (TextUtils.isEmpty(title)) {
                        APP.showToast(R.string.book_list_general__input_null);
                        return;
                    }

                    if (isCreating[0]) return;
                    isCreating[0] = true;

                    BookListService.getInstance().createBookList(
                            1,
                            title, "", bookIds,
                            new BookListService.CreateBookListCallback() {
                                @Override
                                public void onCreateSuccess(final ValueResult<Integer> result) {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            UiUtil.hideVirtualKeyboard(APP.getAppContext(), editText);
                                            alertController.dismiss();
                                            // A `times` of 0 or 1 shows the plain success toast.
                                            // Any other count, for example 3, is formatted into
                                            // the divide-parts string instead.
                                            if (result.times == 1 || result.times == 0) {
                                                APP.showToast(R.string.booklist_create_success);
                                            } else {
                                                APP.showToast(String.format(APP.getString(R.string.booklist_create_divide_parts), result.times));
                                            }
                                            if (callback != null) {
                                                callback.onSuccess(result.value);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onCreateError(final int code, final String message) {
                                    isCreating[0] = false;
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Codes from 31213 through 31220 are only reported to
                                            // the callback, with no toast. Any other code shows
                                            // the server message and does not reach the callback.
                                            // In both cases the dialog stays open for another try.
                                            if (code >= 31213 && code <= 31220) {
                                                if (callback != null) {
                                                    callback.onError();
                                                }
                                            } else {
                                                APP.showToast(message);
                                            }
                                        }
                                    });
                                }
                            }
                    );
                }
            }
        });

        // With tips enabled, the tips layout and the edit field are stacked in a vertical
        // container at full width. Without them, the edit field alone becomes the dialog body.
        if (showTips) {
            LinearLayout tipsContentView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.book_list__add_to_book_list_dialog_tip, null);
            LinearLayout allView = new LinearLayout(activity);
            allView.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            allView.addView(tipsContentView, layoutParams);
            allView.addView(editText, layoutParams);
            Util.applyAlertDialogCenterMargin(allView);

            alertController.showDialog(activity, allView, APP.getString(R.string.book_list_add_to_book_list_dialog__create_new));
        } else {
            alertController.showDialog(activity, editText, APP.getString(R.string.book_list_add_to_book_list_dialog__create_new));
        }
        // Posted so that the selection and keyboard request run after `showDialog` has laid out
        // the field.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                editText.setSelection(0);
                UiUtil.requestVirtualKeyboard(activity, editText);
            }
        });
    }


    /**
     * Only the reconnect row starts a reload here. Clicks from any other view with this listener
     * are ignored.
     */
    private View.OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == reConnectView) {
                loadNextPage();
            }
        }
    };

    /**
     * Serves only the book-list rows. The list view adds the header and footer around it, so
     * positions here start at the first book.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public Object getItem(int position) {
            // An out-of-range position returns null instead of throwing, and the item click
            // handler already treats null as a no-op.
            if (position >= books.size()) {
                return null;
            }
            return books.get(position);
        }

        // Every item id is 0, and nothing in this class uses the ids.
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.book_list__add2_book_list_dialog__book_list_item_view, parent, false);
            }
            TextView titleTv = (TextView) convertView.findViewById(R.id.book_list__book_list_item_view__title);
            titleTv.setText(books.get(position).name);
            TextView selectTV = (TextView) convertView.findViewById(R.id.book_list_item_select);
            // The select marker is shown only for lists that already contain the books, the same
            // flag that makes a tap open the list instead of adding to it.
            selectTV.setVisibility(books.get(position).isContain ? View.VISIBLE : View.GONE);
            return convertView;
        }
    };

    /**
     * Loads the next page automatically when the last row is on screen.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int i) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // `totalItemCount` includes the header and footer, so the `> 0` check mainly guards
            // the callback made before layout. `hasMore` stops paging after the last page.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0 && hasMore) {
                // Requiring the reconnect row to be gone means a failed or empty fetch pauses
                // auto-loading until the user taps reconnect.
                if (!loading && reConnectView.getVisibility() == View.GONE) {
                    // Selecting the last visible position keeps the footer row in view while the
                    // next page loads.
                    bookListView.setSelection(bookListView.getLastVisiblePosition());
                    loadNextPage();
                }
            }
        }
    };
    /**
     * Logs a create event and then swaps this bottom dialog for the create-list dialog. It casts
     * `context` to `ActivityBase`, so the helper must have been built with such an activity.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> paramMap = new HashMap<>();
            // Only the first book id is logged, and it is left out when the array is empty.
            if (bookIds.length > 0) {
                paramMap.put("bid", bookIds[0]);
            }
            BEvent.event("bklistCreate0", paramMap);
            showBookListDialog((ActivityBase) context, bookIds, false, callback);
            dismissDialog();
        }
    };

    /**
     * Does nothing if the dialog was not created.
     */
    private void showDialog() {
        if (dialog != null) dialog.show();
    }

    /**
     * Called from the click and service paths. The `isShowing` check makes a second dismiss, for
     * example after the header has already closed the dialog, do nothing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
