/*
 * Runs a book-list search screen. It shows saved search history while the input is empty, history
 * matches and remote suggestions while the user types, and paged results once a search runs. Text
 * edits go through inputWatcher, which swaps the shared suggestListView between HistoryAdapter and
 * SearchSuggestAdapter. The IME search action, the search button and tapped suggestion rows all
 * end in doSearch, which resets paging state, starts requestPage, and records history and an
 * analytics event. Service callbacks are posted to the main-thread handler and dropped when their
 * keyword or page no longer matches the current search; showState chooses which views are visible.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.booklist.BookListService;
import app.booklist.PagedResult;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.RoundRectDrawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

public class ActivityBookListChannelSearch extends ActivityBase
{
    /**
     * Values passed to showState to pick a visible layout; PAGE_SIZE is the number of items
     * requested per page.
     */
    private static final int STATE_RESULT = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_RESULT_LOADING = 2;
    private static final int STATE_EMPTY = 3;
    private static final int STATE_SUGGEST = 4;
    private static final int PAGE_SIZE = 20;
    private static final int STATE_HISTORY = 5;

    /**
     * Trimmed keyword of the current search. Page callbacks compare their own keyword against it
     * to discard responses from an earlier search.
     */
    private String keyword = "";
    /**
     * Created on the main looper in onCreate; every service callback posts through it so UI state
     * is touched only on the main thread.
     */
    private Handler handler = null;
    private View loadingView = null;
    private EditText searchInput = null;
    private LinearLayout reconnectView;
    private AnimationDrawable loadingAnimation = null;
    /**
     * Backing list for ResultAdapter. bookIds holds every id already in books, so an item returned
     * on two pages is shown once.
     */
    private ArrayList<BookListItem> books = new ArrayList<BookListItem>();
    private HashSet<String> bookIds = new HashSet<String>();
    /**
     * Last page loaded, 0 before any page arrives; requestPage always asks for pageIndex + 1.
     * hasMore turns false once currentPage reaches totalPage, and loading is true while a request
     * is outstanding so scrolling cannot start a second one.
     */
    private int pageIndex = 0;
    private boolean hasMore = true;
    private boolean loading = false;
    private View resultRoot;
    private ListView resultListView;
    private BaseAdapter resultAdapter = new ResultAdapter();
    private View errorView;
    private SearchSuggestAdapter suggestAdapter;
    /**
     * Passed with the keyword to fetchBookListDetails: 0 for typed and history searches, or the
     * count of a tapped suggestion.
     */
    private int searchType = 0;
    private View refreshView;
    private final HistoryAdapter historyAdapter = new HistoryAdapter();
    /**
     * Reassigned from BookListService whenever history changes; HistoryAdapter reads this field
     * directly, so it must be refreshed before notifyDataSetChanged.
     */
    private LinkedList<String> historyList = new LinkedList<String>();
    private TextView clearHistoryView;
    /**
     * Sent as "src" in the search analytics event; each path into doSearch sets it first.
     */
    private String searchSource = "sousuoci";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must exist before any request or hideLoading call, since both post through it.
        handler = new Handler(Looper.getMainLooper());
        resultAdapter = new ResultAdapter();
        suggestAdapter = new SearchSuggestAdapter(this);

        setContentView(R.layout.book_list_channel_search_view);

        // Sets a background on the decor view's first child; any failure is ignored so an
        // unexpected window hierarchy cannot stop the screen from opening.
        try
        {
            ((ViewGroup) getWindow().getDecorView()).getChildAt(0).setBackgroundResource(R.drawable.drawable_common_window_background);
        }
        catch (Throwable ignored)
        {
        }

        initViews();
    }

    @Override
    public void onBackPressed()
    {
        goBack();
    }

    @SuppressLint("InflateParams")
    private void initViews()
    {
        // Clearing the text fires inputWatcher with an empty string, which switches the list back
        // to history.
        clearInputView = findViewById(R.id.book_list__search_book_result_view__clear_view);
        clearInputView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchInput.setText("");
            }
        });
        // Inflated without a parent because it becomes the result list footer. It holds the
        // spinner and the reconnect row, and tapping the reconnect row retries the next page.
        loadingView = LayoutInflater.from(this).inflate(R.layout.online_loading_prompt_view, null);
        loadingAnimation = (AnimationDrawable) loadingView.findViewById(R.id.online_loading_prompt_view__image).getBackground();
        reconnectView = (LinearLayout) loadingView.findViewById(R.id.reConnection);
        reconnectView.setOnClickListener(reconnectClickListener);

        searchInput = (EditText) findViewById(R.id.book_list__search_book_result_view__input_view);
        searchInput.addTextChangedListener(inputWatcher);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the IME search action is consumed; returning false for other actions leaves
                // default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    search(searchInput.getText().toString());
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.book_list__search_book_result_view__search_view).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String keyword = searchInput.getText().toString();
                search(keyword);
            }
        });
        searchTitleView = findViewById(R.id.book_list__search_book_result_view__search_title);
        ((TextView) searchTitleView.findViewById(R.id.common_left_title_tv)).setText(R.string.book_list__search_book__result_title);

        resultRoot = findViewById(R.id.book_list__search_book_result_view__result_root);
        resultListView = (ListView) findViewById(R.id.book_list__search_book_result_view__list);
        APP.setPauseOnScrollListener(resultListView, scrollListener);

        // The footer is added before setAdapter, the order older ListView versions require for
        // footers.
        resultListView.addFooterView(loadingView);
        resultListView.setAdapter(resultAdapter);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions at or past the adapter count are ignored; row taps are handled by the
                // listener that ResultAdapter.getView sets on each row.
                if (position >= resultListView.getAdapter().getCount())
                {
                    return;
                }

            }
        });

        // The suggestion list starts out showing saved history.
        historyList = BookListService.getInstance().getSearchHistory();
        suggestListView = (ListView) findViewById(R.id.book_list__search_book_result_view__suggest_list);
        suggestListView.setAdapter(historyAdapter);

        suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row's tag is the text to search; rows with an empty or null tag are ignored.
                String tag = (String) view.getTag();
                if (!TextUtils.isEmpty(tag))
                {
                    int count = 0;
                    searchSource = "lishici";
                    // With the suggestion adapter active and the item a
                    // booklist.model.BookListItem, that item's count is passed to doSearch as the
                    // search type and the source tag changes. Otherwise the history source tag and
                    // type 0 are used.
                    if (suggestListView.getAdapter() == suggestAdapter)
                    {
                        Object suggestion = suggestAdapter.getItem(position);
                        if (suggestion instanceof booklist.model.BookListItem)
                        {
                            count = ((booklist.model.BookListItem)suggestion).count;
                            searchSource = "houxuanci";
                        }
                    }
                    // setText fires inputWatcher before doSearch runs; the selection puts the
                    // cursor after the text.
                    searchInput.setText(tag);
                    searchInput.setSelection(tag.length());
                    doSearch((String) view.getTag(), count);
                }
            }
        });

        clearHistoryView = (TextView) findViewById(R.id.searching_view__clear_history_view);
        // Two framed drawables, for the normal and pressed states of the clear-history button.
        RoundRectDrawable bg, pressBg;

        bg = new RoundRectDrawable(0);
        bg.setHasFrame(true);
        bg.setFrameColor(getResources().getColor(R.color.color_common_text_accent));

        pressBg = new RoundRectDrawable(0);
        pressBg.setHasFrame(true);
        pressBg.setFrameColor(getResources().getColor(R.color.color_common_text_accent_pressed));
        clearHistoryView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(bg, pressBg));
        clearHistoryView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // History is cleared and then re-read. The button stays visible only if history is
                // still non-empty, and the clear event is logged only when it became empty.
                BookListService.getInstance().clearSearchHistory();
                historyList = BookListService.getInstance().getSearchHistory();
                historyAdapter.notifyDataSetChanged();
                if (historyList.size() > 0)
                {
                    clearHistoryView.setVisibility(View.VISIBLE);
                }
                else
                {
                    clearHistoryView.setVisibility(View.GONE);
                    BEvent.event("bklist_historyClear");
                }
            }
        });
        // Initial visibility follows the history loaded above.
        if (historyList.size() > 0)
        {
            clearHistoryView.setVisibility(View.VISIBLE);
        }
        else
        {
            clearHistoryView.setVisibility(View.GONE);
        }

        errorView = findViewById(R.id.book_list__search_book_result_view__error);
        refreshView = errorView.findViewById(R.id.online_general_error_view__refresh);
        refreshView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Re-runs the current keyword and search type from the first page.
                doSearch(keyword, searchType);
            }
        });
        emptyView = findViewById(R.id.book_list__search_book_result_view__empty);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.book_list_channel_search_title);
    }

    @Override
    public void onNavigationClick(View v) {
        goBack();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Maps a state constant to view visibility. STATE_SUGGEST and STATE_HISTORY change only some
     * views and leave the rest as they were; STATE_RESULT also hides the soft keyboard.
     */
    private void showState(int state)
    {
        switch (state)
        {
        case STATE_RESULT:
            UiUtil.hideVirtualKeyboard(this, searchInput);
            resultRoot.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            searchTitleView.setVisibility(View.GONE);
            resultListView.setVisibility(View.VISIBLE);
            suggestListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            break;
        case STATE_ERROR:
            resultRoot.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.VISIBLE);
            searchTitleView.setVisibility(View.GONE);
            resultListView.setVisibility(View.GONE);
            suggestListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            break;
        case STATE_RESULT_LOADING:
            resultRoot.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            searchTitleView.setVisibility(View.VISIBLE);
            resultListView.setVisibility(View.VISIBLE);
            suggestListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            break;
        case STATE_EMPTY:
            resultRoot.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            searchTitleView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            resultListView.setVisibility(View.GONE);
            suggestListView.setVisibility(View.GONE);
            break;
        case STATE_SUGGEST:
            resultRoot.setVisibility(View.GONE);
            suggestListView.setVisibility(View.VISIBLE);
            break;
        case STATE_HISTORY:
            resultRoot.setVisibility(View.VISIBLE);
            // With results already loaded, the history list is hidden; without results,
            // suggestListView keeps its current visibility.
            if (books != null && books.size() > 0)
            {
                suggestListView.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Fires when the last row, the footer included, is on screen and the list is not
            // empty. Example: 20 items plus the footer give totalItemCount 21, so firstVisibleItem
            // 12 with 9 visible rows triggers it.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0)
            {
                // Loads only while more pages exist, no request is outstanding and the reconnect
                // row is hidden. A visible reconnect row means the last page request failed, so
                // retries then wait for a tap.
                if (hasMore && loading == false && reconnectView.getVisibility() == View.GONE)
                {
                    resultListView.setSelection(resultListView.getLastVisiblePosition());
                    loadMore();
                }
            }
        }
    };
    private View.OnClickListener reconnectClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Only a click on the reconnect row retries; the footer page number is unchanged, so
            // the same page is asked for again.
            if (v == reconnectView)
            {
                loadMore();

            }
        }
    };

    /**
     * Restarts the spinner and hides the reconnect row before requesting the next page.
     */
    private void loadMore()
    {
        showLoading();
        requestPage();
    }

    private void requestPage()
    {
        // Set before the call so the scroll listener will not issue a duplicate request while this
        // one is pending.
        loading = true;
        BookListService.getInstance().fetchBookListDetails(keyword, searchType, pageIndex + 1, PAGE_SIZE, new BookListService.InfoDetailCallback()
        {
            @Override
            public void onError(final String keyword, final int page)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Drops the error if a newer search changed the keyword or the expected
                        // page moved on. Example: searching "a" then "b" before page 1 of "a"
                        // fails leaves keyword "b", so the "a" error is ignored.
                        if (!ActivityBookListChannelSearch.this.keyword.equals(keyword) || pageIndex + 1 != page)
                        {
                            return;
                        }
                        loading = false;
                        hideLoading();
                        // A failure on the first page shows the full error view; a later page
                        // failure keeps the loaded results and only shows the reconnect row.
                        if (pageIndex == 0)
                        {
                            showState(STATE_ERROR);
                        }
                    }
                });

            }

            @Override
            public void onSuccess(final String keyword, final int page, final PagedResult<BookListItem[]> items)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The same staleness check as onError: only a response for the current
                        // keyword and the next expected page is applied.
                        if (ActivityBookListChannelSearch.this.keyword.equals(keyword) && pageIndex + 1 == page)
                        {
                            loading = false;
                            loadingAnimation.stop();
                            // On a non-empty page the title shows totalRecord, pageIndex takes the
                            // server's currentPage, and hasMore is recomputed. Example:
                            // currentPage 3 and totalPage 3 give hasMore false, so the footer is
                            // hidden below.
                            if (items != null && items.data.length != 0)
                            {
                                ((TextView)searchTitleView.findViewById(R.id.common_right_content_tv)).setText( String.format(getString( R.string.booklist_search_title_count), items.totalRecord));
                                showState(STATE_RESULT_LOADING);
                                pageIndex = items.currentPage;
                                hasMore = items.currentPage >= items.totalPage ? false : true;
                                BookListItem[] books = items.data;
                                // Items whose id is already in bookIds are skipped, so page
                                // overlap does not duplicate rows.
                                for (BookListItem item : books)
                                {
                                    if (!bookIds.contains(item.id))
                                    {
                                        bookIds.add(item.id);
                                        ActivityBookListChannelSearch.this.books.add(item);
                                    }
                                }

                                if (hasMore == false)
                                {
                                    loadingView.setVisibility(View.GONE);
                                }
                                resultAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                // An empty response on the first page shows the empty state with a
                                // count of 0. On a later page it leaves hasMore true and shows the
                                // reconnect row.
                                if (pageIndex == 0)
                                {
                                    ((TextView)searchTitleView.findViewById(R.id.common_right_content_tv)).setText( String.format(getString( R.string.booklist_search_title_count), 0));
                                    showState(STATE_EMPTY);
                                }
                                else
                                {
                                    hideLoading();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    private TextWatcher inputWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(final Editable s)
        {
            // Returns early while clearInputView is still null.
            if (clearInputView == null)
            {
                return;
            }
            // Old suggestions are cleared on every edit before the list is refilled.
            if (suggestAdapter != null)
            {
                suggestAdapter.clear();
            }
            // Empty input switches the shared list back to history and hides the clear-input
            // button.
            if (s.length() == 0)
            {
                suggestListView.setAdapter(historyAdapter);
                historyAdapter.notifyDataSetChanged();
                clearInputView.setVisibility(View.INVISIBLE);
                showState(STATE_HISTORY);
                // isShown is true only if the list and all its ancestors are visible, so the
                // clear-history button appears only when history is actually on screen.
                if (suggestListView.isShown())
                {
                    clearHistoryView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
                else
                {
                    clearHistoryView.setVisibility(View.GONE);
                }

            }
            else
            {
                // Non-empty input hides the clear-history button and fills suggestions with local
                // history entries that match the text.
                clearHistoryView.setVisibility(View.GONE);
                suggestListView.setAdapter(suggestAdapter);
                suggestAdapter.setHistory( searchInput.getText().toString(), BookListService.getInstance().matchSearchHistory(s.toString()));
                // The remote suggestion request runs only while the input has focus.
                if (searchInput.isFocused())
                {
                    showState(STATE_SUGGEST);
                    BookListService.getInstance().searchBookLists(s.toString(), new BookListService.SearchCallback()
                    {
                        @Override
                        public void onError(int page, String message)
                        {

                        }

                        @Override
                        public void onSuccess(final String keyword, final booklist.model.BookListItem[] entries)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Entries are applied only if their keyword still equals the
                                    // current input, ignoring case, so a slow response for earlier
                                    // text is dropped.
                                    if (keyword.equalsIgnoreCase(searchInput.getText().toString()))
                                    {
                                        suggestAdapter.setEntries(keyword, entries);
                                    }
                                }
                            });
                        }
                    });
                }
                clearInputView.setVisibility(View.VISIBLE);
            }

        }
    };
    /**
     * Views looked up in initViews and used by showState and inputWatcher.
     */
    private ListView suggestListView;
    private View searchTitleView;
    private View emptyView;
    private View clearInputView;

    /**
     * Typed searches use this source tag and search type 0.
     */
    private void search(String keyword)
    {
        searchSource = "sousuoci";
        doSearch(keyword, 0);
    }

    private void doSearch(String keyword, int searchType)
    {
        // Null or whitespace-only input shows a toast and changes nothing. Other input is trimmed
        // first, so "  abc " searches "abc".
        if(null == keyword)
        {
            APP.showToast(getString(R.string.book_list_general__input_null));
            return;
        }
        keyword = keyword.trim();
        if (TextUtils.isEmpty(keyword))
        {
            APP.showToast(getString(R.string.book_list_general__input_null));
            return;
        }
        // Paging state is reset before the new keyword is stored, so pending callbacks from the
        // previous search fail the keyword check and old rows are discarded.
        resetResults();
        this.keyword = keyword;
        this.searchType = searchType;
        // The footer is made visible again because an earlier search may have hidden it after its
        // last page.
        loadingView.setVisibility(View.VISIBLE);
        showState(STATE_RESULT);
        resultAdapter.notifyDataSetChanged();
        showLoading();
        requestPage();

        // After the request starts, the keyword is saved to history and an event with the source
        // tag and word is logged.
        BookListService.getInstance().addSearchHistory(keyword);
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("src", searchSource);
        params.put("word", keyword);
        BEvent.event("bklist_searchSrc", params);
    }

    private void resetResults()
    {
        // Clearing loading here lets the new search request pages even if a request from the
        // previous search is still pending.
        books.clear();
        bookIds.clear();
        pageIndex = 0;
        hasMore = true;
        loading = false;
    }

    private void showLoading()
    {
        loadingAnimation.start();
        loadingView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        reconnectView.setVisibility(View.GONE);
    }

    private void hideLoading()
    {
        // Posted to the handler, so it runs after the current message. It leaves the reconnect row
        // visible, which stops scroll-triggered loads until that row is tapped.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                loadingAnimation.stop();
                loadingView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                reconnectView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Row cache for ResultAdapter. coverKey records which cover the row currently wants, so an
     * image arriving after the row was recycled can be ignored.
     */
    private static class ViewHolder
    {
        private BookListItem book;
        private ImageView coverImage;
        private View titleLayout;
        private TextView titleName;
        private TextView moreText;
        private BookListChannelIconView iconView;
        private BookListItemTextView infoText;
        private String coverKey;
    }

    /**
     * Shows books. getItem returns null past the end, and positions map directly to ids.
     */
    private class ResultAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return books.size();
        }

        @Override
        public Object getItem(int position)
        {
            if (position >= books.size())
            {
                return null;
            }
            return books.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Reuses the tagged ViewHolder when convertView is given; otherwise it inflates the
            // row and tags it with a new holder.
            BookListItem bookItem = books.get(position);
            ViewHolder holder = null;
            View v = null;
            if (convertView == null)
            {
                holder = new ViewHolder();
                v = View.inflate(ActivityBookListChannelSearch.this, R.layout.booklist_channel_item, null);
                holder.coverImage = (ImageView) v.findViewById(R.id.booklist_pic_bg);
                holder.titleLayout = v.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) v.findViewById(R.id.booklist_title_name);
                holder.moreText = (TextView) v.findViewById(R.id.booklist_title_more);
                holder.iconView = (BookListChannelIconView) v.findViewById(R.id.booklist_pic);
                holder.infoText = (BookListItemTextView) v.findViewById(R.id.booklist_item_textview);
                v.setTag(holder);
            }
            else
            {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            holder.book = bookItem;
            final ViewHolder captured = holder;

            holder.titleLayout.setVisibility(View.GONE);
            // A background chosen by position is set first, so each row shows a placeholder before
            // its cover loads.
            holder.coverImage.setImageResource(ActivityBookListChannel.getIconBackground(position));

            // The cache key is derived from the cover path. A cached, non-recycled bitmap is set
            // directly; otherwise the icon is reset and the image is fetched at cover size.
            holder.coverKey = FileDownloadConfig.getDownloadFullIconPathHashCode(bookItem.cover);
            Bitmap bm = VolleyLoader.getInstance().getCachedBitmap(holder.coverKey, ActivityBookListChannel.COVER_WIDTH,
                    ActivityBookListChannel.COVER_HEIGHT);
            if (BitmapUtil2.isRecycled(bm))
            {
                holder.iconView.reset();
                VolleyLoader.getInstance().get(bookItem.cover, holder.coverKey, new ImageListener()
                {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate)
                    {
                        if (!BitmapUtil2.isRecycled(response.mBitmap))
                        {
                            // The bitmap is applied only if the key still matches the holder,
                            // because the row may have been recycled for another item while the
                            // image loaded.
                            if (response.mCacheKey.equals(captured.coverKey))
                            {
                                captured.iconView.setBitmapAnim(response.mBitmap);
                                captured.iconView.postInvalidate();
                            }
                        }
                    }

                    // Load errors are ignored, leaving the reset icon in place.
                    @Override
                    public void onErrorResponse(ErrorVolley error)
                    {
                    }
                }, ActivityBookListChannel.COVER_WIDTH, ActivityBookListChannel.COVER_HEIGHT);

            }
            else
            {
                holder.iconView.setBitmap(bm);
            }

            // Passes the text fields to the item view; some are combined with fixed prefix or
            // suffix strings, and numbers are converted to text.
            holder.infoText.setText(bookItem.name, bookItem.userNick, "\u6807\u7b7e\uff1a" + bookItem.tagText, bookItem.description, bookItem.count + "\u672c", "LV" + bookItem.userLevel, String.valueOf(bookItem.favNum),
                    String.valueOf(bookItem.likeCount));

            // The listener is set on the whole row and reads the holder from its tag.
            // clickedPosition lets onActivityResult update the same item, and any exception from
            // navigation or logging is swallowed.
            v.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    try
                    {
                        clickedPosition = position;
                        BookListNavigator.startOnlineForResult(ActivityBookListChannelSearch.this, holder.book.id);
                        ArrayMap<String, String> params = new ArrayMap<String, String>();
                        params.put("pos", String.valueOf(position));
                        params.put("bklist", holder.book.id);
                        BEvent.event("searchresult_view", params);
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
            return v;

        }
    }

    @Override
    public void finish()
    {
        // Passes 0 for both animations after finishing.
        super.finish();
        Util.overridePendingTransition(this, 0, 0);
    }

    private void goBack()
    {
        finish();
    }

    /**
     * Index into books of the last opened item, read when the detail screen returns.
     */
    private int clickedPosition = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        // Only request code 4353 is handled. "collect" and "doLike" default to -1, which means
        // that value was not returned and is left alone.
        case 4353:
            if (data != null)
            {
                int collect = data.getIntExtra("collect", -1);
                int doLike = data.getIntExtra("doLike", -1);
                // Returns if books no longer holds clickedPosition, for example after a new search
                // shortened the list.
                if (books == null || books.size() <= clickedPosition)
                {
                    return;
                }
                BookListItem book = books.get(clickedPosition);
                if (book != null && resultAdapter != null)
                {
                    if (collect != -1)
                    {
                        book.favNum = collect;
                    }
                    if (doLike != -1)
                    {
                        book.likeCount = doLike;
                    }
                    // Writes the returned counts into the stored item and redraws so the row shows
                    // them.
                    resultAdapter.notifyDataSetChanged();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Reads the historyList field on every call, so it shows whatever list the service last
     * returned. Item ids are always 0.
     */
    private class HistoryAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return historyList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return historyList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Rows are inflated only when there is no view to reuse; text, icon and delete
                // button are rebound every time.
                convertView = View.inflate(ActivityBookListChannelSearch.this, R.layout.searching_view__content_item_view, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.searching_view__content_item_view__title);
            textView.setText(historyList.get(position));
            textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.searching_view__content_item_view__history_icon), null, null, null);
            ImageView delete = (ImageView) convertView.findViewById(R.id.searching_view__content_item_view__delete);
            delete.setVisibility(View.VISIBLE);
            // The delete button's tag holds this row's position, which is used as the index to
            // remove from history.
            delete.setTag(Integer.valueOf(position));
            delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int pos = (Integer) v.getTag();
                    // After removal the list is re-read from the service and the clear-history
                    // button is shown only if entries remain.
                    BookListService.getInstance().removeSearchHistory(pos);
                    historyList = BookListService.getInstance().getSearchHistory();
                    if (historyList.size() > 0)
                    {
                        clearHistoryView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        clearHistoryView.setVisibility(View.GONE);
                    }
                    notifyDataSetChanged();
                }
            });
            // The row's tag is its history text, which the suggestion list click handler reads as
            // the keyword to search.
            convertView.setTag(historyList.get(position));
            return convertView;
        }
    }
}
