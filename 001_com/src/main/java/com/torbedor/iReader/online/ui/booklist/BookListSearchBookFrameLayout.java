/*
 * Implements a search panel for adding books to a book list. Typing into the input asks
 * BookListService for suggestions, which fill the suggest list. Pressing the IME search key,
 * tapping the search view or picking a suggestion resets paging and requests page 1. Scrolling to
 * the bottom fetches the next page, and each page is appended to books, which backs ResultAdapter.
 * Tapping a result either hands it to the host activity's pick logic or toggles its selection
 * there, keeping bookCount under a 300-book cap. Service callbacks are posted to the main-thread
 * handler and dropped when they no longer match the current keyword and page. attach must be
 * called before any other use, because it creates the handler and adapters and builds the views.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.booklist.BookListService;
import app.booklist.PagedResult;
import booklist.model.BookListDetail;
import booklist.model.BookListInfo;
import booklist.model.BookListItem;
import booklist.model.ScoredBook;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.general.RoundRectDrawable;

import java.util.ArrayList;

public class BookListSearchBookFrameLayout extends FrameLayout {
    /**
     * Page size sent with every fetchBookListInfos request.
     */
    private static final int PAGE_SIZE = 20;
    // view states used by showState
    private static final int STATE_LOADING = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_RESULT = 2;
    private static final int STATE_EMPTY = 3;
    private static final int STATE_SUGGEST = 4;
    /**
     * STATE_LOADING and STATE_RESULT share one layout in showState.
     */
    private static final int STATE_INPUT_CLEARED = 5;

    /**
     * Set by attach. It answers selection and pick-mode queries and receives select and unselect
     * calls, so it must be set before any row is bound or tapped.
     */
    private ActivityBookListAddBook addBookActivity;
    private int sourceType;

    /**
     * Trimmed keyword of the current search. Paging callbacks compare their own keyword with it to
     * discard responses from earlier searches.
     */
    private String keyword = "";
    /**
     * Suggestion type taken from a BookListItem, or 0 for a typed search. It is sent with every
     * page request and reused by the refresh button.
     */
    private int searchType = 0;

    /**
     * Created on the main looper in attach, and null before then. Service callbacks post through
     * it so that views are only touched on the UI thread.
     */
    private Handler handler = null;

    /**
     * List footer holding the loadMore progress row and reconnectView. Its visibility also shows
     * whether more pages can come.
     */
    private View loadingView = null;
    private LinearLayout reconnectView;
    private EditText inputView = null;

    private AnimationDrawable loadingAnimation = null;

    private ListView resultList;
    private View resultRootView;
    private BaseAdapter resultAdapter = new ResultAdapter();
    private ArrayList<BookListInfo> books = new ArrayList<BookListInfo>();
    /**
     * Last page loaded, where 0 means none yet. The next request asks for currentPage + 1, and a
     * response is accepted only when its page equals that number.
     */
    private int currentPage = 0;
    /**
     * Computed from the response as currentPage < totalPage. Once false, the scroll listener stops
     * requesting pages.
     */
    private boolean hasMore = true;
    /**
     * True while a page request is in flight, so the scroll listener does not issue duplicates.
     */
    private boolean loading = false;

    private View errorView;
    private View refreshView;
    private View emptyView;

    private View clearView;
    private ListView suggestList;
    private SearchSuggestAdapter suggestAdapter;

    private View searchTitleView;
    /**
     * Number of books already in the list. It is seeded by setBookListTotalCount, changed by each
     * select or unselect, and checked against the 300 cap.
     */
    private int bookCount = 0;

    public BookListSearchBookFrameLayout(Context context) {
        super(context);
    }
    
    /**
     * Should be called before the user taps results, otherwise the cap check starts counting from
     * 0.
     */
    public void setBookListTotalCount(int totalCount) {
    	bookCount = totalCount;
    }

    public BookListSearchBookFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookListSearchBookFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds everything the panel needs: the main-looper handler, both adapters, then the views
     * and listeners in initViews, which uses the adapters.
     */
    public void attach(int sourceType, ActivityBookListAddBook activity) {
        this.addBookActivity = activity;
        this.sourceType = sourceType;
        handler = new Handler(Looper.getMainLooper());

        resultAdapter = new ResultAdapter();
        suggestAdapter = new SearchSuggestAdapter(getContext());

        initViews();
    }

    public EditText getInputView() {
        return inputView;
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        // Inflated with this as parent for layout params, then added explicitly, so the
        // findViewById calls below search this layout.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.book_list__search_book_result_view, this, false));

        // Inflated without a parent because it is added as a list footer, not as a child of this
        // layout.
        loadingView = LayoutInflater.from(getContext()).inflate(R.layout.online_loading_prompt_view, null);
        // The prompt image's background is cast to an AnimationDrawable, which startLoading and
        // stopLoading start and stop.
        loadingAnimation = (AnimationDrawable) loadingView.findViewById(
                R.id.online_loading_prompt_view__image).getBackground();
        reconnectView = (LinearLayout) loadingView.findViewById(R.id.reConnection);
        reconnectView.setOnClickListener(clickListener);

        clearView = findViewById(R.id.book_list__search_book_result_view__clear_view);
        // Emptying the text fires textWatcher, which hides this clear button and restores the
        // results area.
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputView.setText("");
            }
        });
        inputView = (EditText) findViewById(R.id.book_list__search_book_result_view__input_view);
        inputView.addTextChangedListener(textWatcher);
        inputView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed. Other actions return false so the editor
                // keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    BookListSearchBookFrameLayout.this.search(inputView.getText().toString());
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.book_list__search_book_result_view__search_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookListSearchBookFrameLayout.this.search(inputView.getText().toString());
            }
        });

        searchTitleView = findViewById(R.id.book_list__search_book_result_view__search_title);
        TextView view = (TextView) searchTitleView.findViewById(R.id.common_left_title_tv);
        view.setText(R.string.book_list__search_book__result_title);

        resultRootView = findViewById(R.id.book_list__search_book_result_view__result_root);

        resultList = (ListView) findViewById(R.id.book_list__search_book_result_view__list);
        // scrollListener, which drives paging, is handed to APP.setPauseOnScrollListener for this
        // list.
        APP.setPauseOnScrollListener(resultList, scrollListener);
        // Footer is added before setAdapter, as ListView requires on older Android versions. It is
        // the row the scroll listener reaches at the bottom.
        resultList.addFooterView(loadingView);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= resultList.getAdapter().getCount()) return;

                View book__add = view.findViewById(R.id.book_list__book_item_view__add);
                View book__delete = view.findViewById(R.id.book_list__book_item_view__delete);

                BookListInfo info = (BookListInfo) resultList.getAdapter().getItem(position);

                // Tapping the loading footer gives a null item, because addFooterView(View)
                // registers no data, so it ends here.
                if (info == null) return;
                // bookId is the numeric id, except for ScoredBook, where it becomes "ISBN:" plus
                // the isbn (e.g. "ISBN:9787"). bindBookItem derives it the same way, so selection
                // lookups agree.
                String bookId = Integer.toString(info.id), name = "";

                if (info instanceof BookListDetail) {
                    name = ((BookListDetail) info).author;
                } else if (info instanceof ScoredBook) {
                    ScoredBook scoredBook = (ScoredBook) info;
                    name = scoredBook.author;
                    bookId = "ISBN:" + scoredBook.isbn;
                }

                // A true result means the activity consumed the tap, for example in pick mode, and
                // no selection toggle happens.
                if(addBookActivity.tryPickBook(info.title, bookId, name, info.cover)) {
                	return;
				}
                
                // Toggles selection. The "tg" event value is "0" for removing and "1" for adding.
                if (addBookActivity.isSelected(bookId)) {
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "0");
                    map.put("page", "1");
                    BEvent.event("bookPlus_search", map );

                    addBookActivity.unselectBook(bookId);
                    bookCount--;
                    // Only the tapped row's buttons are swapped here. bindBookItem rebuilds the
                    // same state from isSelected whenever the row is bound again.
                    book__add.setVisibility(View.VISIBLE);
                    book__delete.setVisibility(View.GONE);
                } else{
                	// a book list holds at most 300 books
                	if (bookCount >= 300) {
                		APP.showToast(APP.getString(R.string.booklist_most_add_book_numbers));
					}else {
						ArrayMap<String, String> map = new ArrayMap<String, String>();
						map.put("tg", "1");
						map.put("page", "1");
						BEvent.event("bookPlus_search", map );
						
						addBookActivity.selectBook(bookId);
						bookCount++;
						book__add.setVisibility(View.GONE);
						book__delete.setVisibility(View.VISIBLE);
					}
                }
            }
        });

        suggestList = (ListView) findViewById(R.id.book_list__search_book_result_view__suggest_list);
        suggestList.setAdapter(suggestAdapter);
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The suggestion row's tag is used as the search text, and rows with an empty or
                // null tag are ignored.
                String tag = (String) view.getTag();
                if (!TextUtils.isEmpty(tag)) {

                    Object data = suggestAdapter.getItem(position);
                    // Non-BookListItem entries search with type 0, the same as typed text.
                    int type = data instanceof BookListItem ? ((BookListItem) data).type : 0;

                    // setText fires textWatcher, which may show the suggest state and request
                    // suggestions. searchKeyword runs afterwards and switches to the loading
                    // state, which hides the suggest list.
                    inputView.setText(tag);
                    inputView.setSelection(tag.length());
                    searchKeyword((String) view.getTag(), type);
                }
            }
        });

        errorView = findViewById(R.id.book_list__search_book_result_view__error);
        refreshView = errorView.findViewById(R.id.online_general_error_view__refresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the current keyword and type from page 1, since searchKeyword resets
                // paging.
                searchKeyword(keyword, searchType);
            }
        });
        emptyView = findViewById(R.id.book_list__search_book_result_view__empty);
    }

    /**
     * STATE_SUGGEST and STATE_INPUT_CLEARED only toggle the result root and suggest list, so the
     * inner views keep whatever the previous state set. For example, clearing the input after an
     * empty result shows the empty view again.
     */
    private void showState(int state) {
        switch (state) {
            case STATE_LOADING:
            case STATE_RESULT:
                resultRootView.setVisibility(VISIBLE);
                errorView.setVisibility(GONE);
                searchTitleView.setVisibility(VISIBLE);
                resultList.setVisibility(VISIBLE);
                suggestList.setVisibility(GONE);
                emptyView.setVisibility(GONE);
                break;
            case STATE_ERROR:
                resultRootView.setVisibility(VISIBLE);
                errorView.setVisibility(VISIBLE);
                searchTitleView.setVisibility(GONE);
                resultList.setVisibility(GONE);
                suggestList.setVisibility(GONE);
                emptyView.setVisibility(GONE);
                break;
            case STATE_EMPTY:
                resultRootView.setVisibility(VISIBLE);
                errorView.setVisibility(GONE);
                searchTitleView.setVisibility(VISIBLE);
                emptyView.setVisibility(VISIBLE);
                resultList.setVisibility(GONE);
                suggestList.setVisibility(GONE);
                break;
            case STATE_SUGGEST:
                resultRootView.setVisibility(GONE);
                suggestList.setVisibility(VISIBLE);
                break;
            case STATE_INPUT_CLEARED:
                resultRootView.setVisibility(VISIBLE);
                suggestList.setVisibility(GONE);
                break;
            default:
                break;

        }
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires once the last row is visible. totalItemCount includes the footer: with 20
            // books it is 21, so first 11 plus 10 visible reaches it.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                // A visible reconnectView means the last page request failed. Paging then waits
                // for a tap on it instead of retrying on every scroll.
                if (hasMore && !loading && reconnectView.getVisibility() == GONE) {
                    resultList.setSelection(resultList.getLastVisiblePosition());
                    loadNextPage();
                }
            }
        }
    };

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only reconnectView uses this listener, and a tap retries the failed page.
            if (v == reconnectView) {
                loadNextPage();
            }
        }
    };

    /**
     * Shared by scroll paging and retry. Unlike searchKeyword, it keeps books and currentPage.
     */
    private void loadNextPage() {
        startLoading();
        requestPage();
    }

    private void requestPage() {
        // Set before the request so that scroll events arriving meanwhile do not start another
        // one.
        loading = true;
        BookListService service = BookListService.getInstance();
        // Requests currentPage + 1, e.g. page 3 after page 2 has loaded.
        service.fetchBookListInfos(keyword, searchType, currentPage + 1, PAGE_SIZE, new BookListService.FetchInfoCallback() {
            @Override
            public void onSuccess(final String keyword, final int page, final PagedResult<BookListInfo[]> books) {
                BookListSearchBookFrameLayout.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the response if the keyword changed or the page has already
                        // advanced. A new search resets loading itself through resetSearchState.
                        if (BookListSearchBookFrameLayout.this.keyword.equals(keyword) &&
                                BookListSearchBookFrameLayout.this.currentPage + 1 == page) {
                            loading = false;

                            loadingAnimation.stop();
                            // The title shows the server's totalRecord, not books.size().
                            if (books != null && books.data.length != 0) {
                                TextView bookCount = (TextView) searchTitleView.findViewById(R.id.common_right_content_tv);
                                bookCount.setText(String.format(getContext().getString(R.string.book_list__general_title__book_count), books.totalRecord));

                                showState(STATE_RESULT);
                                currentPage = books.currentPage;
                                // Example: currentPage 3 with totalPage 3 gives hasMore false, and
                                // the footer is hidden below.
                                hasMore = books.currentPage < books.totalPage;
                                for (BookListInfo info : books.data) {

                                    BookListSearchBookFrameLayout.this.books.add(info);
                                }
                                if (!hasMore) {
                                    // searchKeyword makes the footer visible again for the next
                                    // search.
                                    loadingView.setVisibility(GONE);
                                }
                                resultAdapter.notifyDataSetChanged();
                            } else {
                                // No data on the first page means an empty state with a count of
                                // 0. No data on a later page shows the reconnect row.
                                if (currentPage == 0) {
                                    TextView bookCount = (TextView) searchTitleView.findViewById(R.id.common_right_content_tv);
                                    bookCount.setText(String.format(getContext().getString(R.string.book_list__general_title__book_count), 0));
                                    showState(STATE_EMPTY);
                                } else {
                                    stopLoading();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(final String keyword, final int page) {
                BookListSearchBookFrameLayout.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BookListSearchBookFrameLayout.this.keyword.equals(keyword) &&
                                BookListSearchBookFrameLayout.this.currentPage + 1 == page) {
                            loading = false;
                            stopLoading();

                            // Only a first-page failure replaces the list with the error view.
                            // Later failures leave the loaded books and show reconnect in the
                            // footer.
                            if (currentPage == 0) {
                                showState(STATE_ERROR);
                            }
                        }
                    }
                });
            }
        });
    }

    private void search(String keyword) {
        searchKeyword(keyword, 0);
    }

    private void searchKeyword(String keyword, int type) {
        // Null and whitespace-only input get the same toast and leave the current results
        // untouched.
        if (keyword == null) {
            APP.showToast(getContext().getString(R.string.book_list_general__input_null));
            return;
        }
        keyword = keyword.trim();
        if (TextUtils.isEmpty(keyword)) {
            APP.showToast(getContext().getString(R.string.book_list_general__input_null));
            return;
        }
        // Clears books and paging before the new keyword and type are stored.
        resetSearchState();

        this.keyword = keyword;
        searchType = type;

        UiUtil.hideVirtualKeyboard(getContext(), inputView);

        // A previous search may have hidden the footer on its last page.
        loadingView.setVisibility(VISIBLE);
        showState(STATE_LOADING);
        // Makes the list drop the cleared rows immediately, before the first page arrives.
        resultAdapter.notifyDataSetChanged();

        startLoading();
        requestPage();
    }

    /**
     * Leaves keyword and searchType unchanged, so the caller sets them.
     */
    private void resetSearchState() {
        books.clear();
        this.currentPage = 0;
        hasMore = true;
        loading = false;
    }

    /**
     * Hiding reconnectView here also lets the scroll listener page again.
     */
    private void startLoading() {
        loadingAnimation.start();
        loadingView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        reconnectView.setVisibility(View.GONE);
    }

    private void stopLoading() {
        // Posted through the handler, so the change runs on the main thread after the current
        // message.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingAnimation.stop();
                loadingView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                reconnectView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fills one result row. The bookId derivation must stay the same as in the item click handler,
     * because selection is looked up by it.
     */
    private void bindBookItem(View view, BookListInfo info, int index) {
        View book__root = view.findViewById(R.id.book_list__book_item_view__book_root);
        book__root.setVisibility(View.VISIBLE);

        ImageView book__icon = (ImageView) view.findViewById(R.id.book_list__book_item_view__book_icon);
        book__icon.setImageDrawable(new PlatForm().getCoverDrawable(getContext(), R.drawable.booklist_channel_cover
                , info.title, "", info.cover, book__icon.getDrawable(), book__icon));

        TextView book__name = (TextView) book__root.findViewById(R.id.book_list__book_item_view__book_name);
        // The title goes through PATH.getBookNameNoQuotation before it is shown.
        String name = PATH.getBookNameNoQuotation(info.title);
        book__name.setText(name);

        String author = "", des = "";
        String bookId = Integer.toString(info.id);
        if (info instanceof BookListDetail) {
            BookListDetail detail = (BookListDetail) info;
            author = detail.author;
            des = detail.description;
        } else if (info instanceof ScoredBook) {
            ScoredBook scoredBook = (ScoredBook) info;
            author = scoredBook.author;
            bookId = "ISBN:" + scoredBook.isbn;
            des = scoredBook.description;
        }
        TextView book__author = (TextView) book__root.findViewById(R.id.book_list__book_item_view__author);
        book__author.setText(author);

        TextView book__add = (TextView) book__root.findViewById(R.id.book_list__book_item_view__add);
        TextView book__delete = (TextView) book__root.findViewById(R.id.book_list__book_item_view__delete);

        // Pick mode hides both buttons, and taps are then handled by tryPickBook.
        if (addBookActivity.isPickMode()) {
            book__delete.setVisibility(GONE);
            book__add.setVisibility(GONE);
        } else {
            // New framed backgrounds are built on every bind: red for add, a darker red when
            // pressed, and gray for delete.
            RoundRectDrawable normal = new RoundRectDrawable(0);
            normal.setFrameColor(Color.rgb(232, 85, 77));
            normal.setHasFrame(true);
            RoundRectDrawable pressed = new RoundRectDrawable(0);
            pressed.setFrameColor(Color.rgb(194, 68, 62));
            pressed.setHasFrame(true);
            book__add.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normal, pressed));
            RoundRectDrawable deleteButtonBg = new RoundRectDrawable(0);
            deleteButtonBg.setFrameColor(Color.rgb(153, 153, 153));
            deleteButtonBg.setHasFrame(true);
            book__delete.setBackgroundDrawable(deleteButtonBg);

            // Button state is recomputed from the activity on each bind, so a recycled row never
            // keeps another book's buttons.
            if (addBookActivity.isSelected(bookId)) {
                book__add.setVisibility(GONE);
                book__delete.setVisibility(VISIBLE);
            } else {
                book__add.setVisibility(VISIBLE);
                book__delete.setVisibility(GONE);
            }
        }
        TextView book__description = (TextView)  book__root.findViewById(R.id.book_list__book_item_view__description);
        // The description is rendered as HTML. It stays "" when info is neither BookListDetail nor
        // ScoredBook.
        book__description.setText(Html.fromHtml(des));
    }

    /**
     * Adapter over books. The ListView adds the footer row on top of these counts.
     */
    private class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return BookListSearchBookFrameLayout.this.books.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for positions past the end instead of throwing.
            return position >= BookListSearchBookFrameLayout.this.books.size() ?
                    null : BookListSearchBookFrameLayout.this.books.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookListInfo info = BookListSearchBookFrameLayout.this.books.get(position);

            // Reuses convertView when possible. bindBookItem sets every field and button
            // visibility, so no state leaks between books.
            if (convertView == null) {
                convertView = LayoutInflater.from(BookListSearchBookFrameLayout.this.getContext())
                        .inflate(R.layout.book_list__book_item_view, parent, false);
            }
            BookListSearchBookFrameLayout.this.bindBookItem(convertView, info, position);

            return convertView;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Does nothing until initViews has set clearView.
            if(clearView == null) return;
            if (suggestAdapter != null) {
                // Each text change discards the current suggestions before anything else.
                suggestAdapter.clear();
            }
            if (s.length() == 0) {
                clearView.setVisibility(View.INVISIBLE);
                showState(STATE_INPUT_CLEARED);
            } else {

                // Suggestions are requested only while the input has focus, so programmatic text
                // changes without focus just toggle the clear button.
                if (inputView.isFocused()) {
                    showState(STATE_SUGGEST);
                    // One request is sent per text change. Responses may arrive out of order.
                    BookListService.getInstance().searchBookLists(s.toString(), new BookListService.SearchCallback() {
                        @Override
                        public void onSuccess(final String keyword, final BookListItem[] items) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Applies a response only if its keyword still matches the
                                    // input, ignoring case, so answers for earlier text are
                                    // dropped.
                                    if (keyword.equalsIgnoreCase(inputView.getText().toString())) {
                                        suggestAdapter.setEntries(keyword, items);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(int code, String message) {
                        }
                    });
                }
                clearView.setVisibility(View.VISIBLE);
            }

        }
    };
}
