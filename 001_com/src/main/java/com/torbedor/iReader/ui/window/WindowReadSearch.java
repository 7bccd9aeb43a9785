/*
 * Runs the in-reader text search panel: a toolbar with a keyword box, a clear button and a search
 * button, above a list of result snippets with a loading footer. Pressing search, or the
 * keyboard's search or Enter key, sends a type-1 request through searchStartListener. That request
 * resets the ISearcher and searches from the current position. Scrolling to the bottom or top of
 * the list sends a type-2 or type-3 request that extends the results after the last item or before
 * the first. The panel and the searcher share one SearchResultData, which holds the items, the
 * keywords and the start/end flags read by the adapter and the scroll listener. build must run
 * before the other view methods, because it inflates the layout and assigns the views they use.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.ISearcher;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.SearchListView;
import com.torbedor.iReader.read.Search.SearchResultData;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.SearchStartListener;
import com.torbedor.iReader.ui.extension.view.SearchTextView;

public class WindowReadSearch extends AbsWindow {

    /**
     * Set only by the (Context, ISearcher) constructor; the other two constructors leave it null,
     * although the listeners below call it directly.
     */
    private ISearcher searcher;

    private SearchListView    resultListView;
    /**
     * Reads straight from searchResultData and keeps no copy, so notifyDataSetChanged is enough
     * after the shared data changes.
     */
    public SearchBaseAdapter mSearchBaseAdapter;
    /**
     * The same object the searcher fills. It stays null with the AttributeSet constructors, and
     * the private helpers near the end then return defaults.
     */
    private SearchResultData  searchResultData;
    /**
     * Added while more results may follow in the list's direction; removed once the end is reached
     * or a pending backfill finishes.
     */
    private View              footerView;
    private View              searchButton;
    private EditText          searchEditText;
    private ImageView         clearButton;
    private TextView          initPromptView;
    private View              noResultView;
    private TextView          noResultPrompt;
    /**
     * Set when a request is sent or onSearchStart runs. Cleared by onSearchOK or by the final
     * branch of onSearchEnd. The scroll listener checks it so a second paging request is not sent
     * while one is pending.
     */
    private boolean           searchInProgress;
    private ZYToolbar         toolbar;
                              
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
                                                  
                                                  @Override
                                                  public void onScrollStateChanged(AbsListView view, int scrollState) {
                                                      // Any non-idle state, touch scrolling or a fling,
                                                      // closes the soft keyboard and takes focus off the
                                                      // keyword box.
                                                      if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                                          hideInput();
                                                      }
                                                  }
                                                  
                                                  @Override
                                                  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                                      // Treated as the bottom when the first visible index
                                                      // plus the visible count equals the total, e.g. 12 +
                                                      // 8 == 20. Paging also requires: the end is not yet
                                                      // reached, the searcher is idle, no request is
                                                      // pending, and the list is not empty.
                                                      if (firstVisibleItem + visibleItemCount == totalItemCount && !isSearchEnd() && !searcher.isSearching()
                                                              && !searchInProgress && totalItemCount != 0) {
                                                          // Pins the selection to the last visible row before
                                                          // the load, so the list holds its place while rows
                                                          // are appended.
                                                          resultListView.setSelection(resultListView.getLastVisiblePosition());
                                                          // The last result supplies mSearchPositionE, where
                                                          // the type-2 request continues. getItem returns null
                                                          // for an out-of-range index, which skips the
                                                          // request.
                                                          Object object = mSearchBaseAdapter.getItem(mSearchBaseAdapter.getCount() - 1);
                                                          if (searchStartListener != null && object != null) {
                                                              searchStartListener.onStartSearch(2, object);
                                                          }
                                                      } else if (firstVisibleItem == 0) {
                                                          View firstItem = resultListView.getChildAt(0);
                                                          // Loads earlier results only when the first child's
                                                          // top sits exactly at this window's top padding, the
                                                          // start is not yet reached, and nothing is pending.
                                                          if (firstItem != null && firstItem.getTop() == getPaddingTop() && !isFirstSearch() && !searchInProgress) {
                                                              Object object = mSearchBaseAdapter.getItem(0);
                                                              // Passes the first result object itself to
                                                              // SearchListView's setSelection while earlier
                                                              // results are requested.
                                                              resultListView.setSelection(object);
                                                              if (searchStartListener != null && object != null) {
                                                                  searchStartListener.onStartSearch(3, object);
                                                              }
                                                          }
                                                      }
                                                  }
                                              };
                                              
    /**
     * Both callbacks do nothing; paging is driven by scrollListener instead.
     */
    private SearchListView.LoadListener listViewListener = new SearchListView.LoadListener() {
                                                  
                                                  @Override
                                                  public void onLoadBack() {
                                                  }
                                                  
                                                  @Override
                                                  public void onLoadForward() {
                                                  }
                                              };
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
                                                      
                                                      @Override
                                                      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                          // Starts a search on the IME search action, or on
                                                          // Enter when the action is unspecified. Returning
                                                          // true consumes every editor action, including those
                                                          // not handled here.
                                                          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                                              startSearch();
                                                          } else if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                                                              if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                                                                  startSearch();
                                                              }
                                                          }
                                                          return true;
                                                      }
                                                  };
    /**
     * Attached to both the clear button and the keyword box, but only clear-button clicks act.
     * Emptying the text fires textWatcher, which hides the clear button again.
     */
    private OnClickListener     clickListener    = new OnClickListener() {
                                                      
                                                      @Override
                                                      public void onClick(View view) {
                                                          if (clearButton == view) {
                                                              searchEditText.setText("");
                                                          }
                                                      }
                                                  };
    /**
     * Request types: 1 is a new keyword search with a String, 2 extends past the last SearchItem,
     * and 3 extends before the first SearchItem.
     */
    private SearchStartListener searchStartListener = new SearchStartListener() {

                                                      @Override
                                                      public void onStartSearch(int type, Object object) {
                                                          switch (type) {
                                                          case 1:
                                                              // Recorded before the keyword is checked, so it is
                                                              // added even when the keyword is rejected below.
                                                              TaskMgr.getInstance().addFeatureTask(8);
                                                              String keyWords = (String) object;
                                                              // Blank or whitespace-only keywords show a toast and
                                                              // stop. startSearch already turns whitespace-only
                                                              // input into "", so that input ends here.
                                                              if (TextUtils.isEmpty(keyWords) || keyWords.trim().equals("")) {
                                                                  APP.showToast(R.string.search_keywords_no_null);
                                                                  return;
                                                              }

                                                              // Order: the views are shown and the adapter
                                                              // attached, the searcher is reset, onSearchChange
                                                              // refreshes the list, and only then does the new
                                                              // search begin.
                                                              onStartInit();
                                                              searcher.reset();
                                                              onSearchChange();
                                                              BEvent.event("content_search", keyWords);
                                                              searcher.searchFromCurrentPosition(keyWords, true);
                                                              searchInProgress = true;
                                                              break;
                                                          case 2:
                                                              // Null when the scroll listener's getItem index was
                                                              // out of range; the request is then dropped.
                                                              SearchItem item = (SearchItem) object;
                                                              if (item != null) {
                                                                  BEvent.event("SR_down_slide");
                                                                  // Continues from the end position of the last loaded
                                                                  // result, with true as the second argument.
                                                                  searcher.searchMore(item.mSearchPositionE, true);
                                                                  searchInProgress = true;
                                                              }
                                                              break;
                                                          case 3:
                                                              SearchItem searchItem = (SearchItem) object;
                                                              if (searchItem != null) {
                                                                  BEvent.event("SR_up_slide");
                                                                  // Continues from the start position of the first
                                                                  // loaded result, with false as the second argument,
                                                                  // as in the backfill inside onSearchEnd.
                                                                  searcher.searchMore(searchItem.mSearchPositionS, false);
                                                                  searchInProgress = true;
                                                              }
                                                              break;
                                                          }
                                                      }
                                                  };
    private TextWatcher         textWatcher      = new TextWatcher() {
                                                      
                                                      @Override
                                                      public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                      }
                                                      
                                                      @Override
                                                      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                          
                                                      }
                                                      
                                                      @Override
                                                      public void afterTextChanged(Editable editable) {
                                                          // The clear button shows only while the box holds at
                                                          // least one character; emptying it hides the button.
                                                          updateClearButton(editable.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                                                      }
                                                  };

    /**
     * The only constructor that wires the searcher and the shared result data; the panel's search
     * features rely on it.
     */
    public WindowReadSearch(Context context, ISearcher query) {
        super(context);
        this.searcher = query;
        mSearchBaseAdapter = new SearchBaseAdapter();
        // Keeps a reference to the searcher's data rather than a copy, so results the searcher
        // adds appear after the adapter is notified.
        searchResultData = searcher.getSearchResultData();
    }

    /**
     * Leaves searcher and searchResultData null, so the adapter reports zero items.
     */
    public WindowReadSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchBaseAdapter = new SearchBaseAdapter();
    }

    public WindowReadSearch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSearchBaseAdapter = new SearchBaseAdapter();
    }
    
    @Override
    protected boolean contains(float x, float y) {
        // Answers true for any point, so the whole area counts as inside this window.
        return true;
    }

    /**
     * Restores the state of an earlier search when the panel is shown again; it needs the views
     * from build.
     */
    public void loadSearchRecord() {
        String keyWords = "";
        int position = 0;
        if (searchResultData != null) {
            position = searchResultData.getPosition();
            // Keywords come back only if that search had results. A search with 0 hits leaves the
            // box empty while the saved position is still read.
            keyWords = (searchResultData.getKeywords() != null && searchResultData.getSize() != 0) ? searchResultData.getKeywords() : "";
        }
        searchEditText.setText(keyWords);
        // The footer is re-added only if the end is not yet reached and no footer is present, so
        // it is never added twice. It goes in before setAdapter, which older ListView versions
        // require.
        if (!isSearchEnd() && resultListView.getFooterViewsCount() == 0) {
            resultListView.addFooterView(footerView, null, true);
        }
        resultListView.setAdapter(mSearchBaseAdapter);
        resultListView.requestFocus();
        if (!TextUtils.isEmpty(keyWords)) {
            // Moves the caret to the end of the restored keywords.
            searchEditText.setSelection(keyWords.length());
        }
        // Runs only when the list is still hidden as build left it and there are results; it then
        // shows the list and jumps to the saved position.
        if (mSearchBaseAdapter.getCount() > 0 && resultListView.getVisibility() == View.INVISIBLE) {
            initPromptView.setVisibility(View.GONE);
            noResultView.setVisibility(View.INVISIBLE);
            resultListView.setVisibility(View.VISIBLE);
            resultListView.setSelection(position);
        }
    }

    /**
     * Prepares the views for a new keyword search: it hides the prompt views, makes sure the
     * adapter and footer exist, and shows the list.
     */
    public void onStartInit() {
        if (initPromptView.getVisibility() == View.VISIBLE) {
            initPromptView.setVisibility(View.GONE);
        }
        if (noResultView.getVisibility() == View.VISIBLE) {
            noResultView.setVisibility(View.INVISIBLE);
        }
        if (mSearchBaseAdapter == null) {
            mSearchBaseAdapter = new SearchBaseAdapter();
        }

        if (resultListView.getFooterViewsCount() == 0) {
            resultListView.addFooterView(footerView, null, true);
        }
        resultListView.setAdapter(mSearchBaseAdapter);
        resultListView.setVisibility(View.VISIBLE);
    }

    public void hideInput() {
        UiUtil.hideVirtualKeyboard(getContext(), searchEditText);
        // Focus is cleared only when the box is visible and focused; the keyboard is hidden
        // regardless.
        if ((searchEditText.getVisibility() == View.VISIBLE) && (searchEditText.isFocused())) {
            searchEditText.clearFocus();
        }
    }

    /**
     * The work is posted to the main looper because it touches views. synchronized covers only the
     * posting, not the posted Runnable.
     */
    public synchronized void onSearchEnd(final boolean hasResult) {
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                int count = searchResultData.getSize();
                // Backfill: under flag 1, with the start not yet reached, fewer than 20 results,
                // the list not full and the searcher idle, this marks needSetSearchEnd and
                // searches again instead of finishing. With 5 results it calls searchMore on item
                // 0's start position; with 0 results it searches from the current position again.
                if ((searcher.getSearchFlag() == 1) && !searchResultData.isSearchFirst() && count < 20 && !resultListView.isListFull()
                        && !searcher.isSearching()) {
                    searchResultData.setNeedSetSearchEnd(true);
                    SearchItem firstItem = null;
                    if (count > 0 && (firstItem = searchResultData.getItem(0)) != null) {
                        searcher.searchMore(firstItem.mSearchPositionS, false);
                    } else {
                        searcher.searchFromCurrentPosition(searchResultData.getKeywords(), false);
                    }
                    // This early exit skips the no-result view and the toast, and leaves
                    // searchInProgress true until onSearchOK or a later onSearchEnd.
                    return;
                }
                String keyWords = getKeywords();
                // The no-result view replaces the list only when there are keywords to format into
                // the prompt.
                if (!hasResult && !TextUtils.isEmpty(keyWords)) {
                    resultListView.setVisibility(View.GONE);
                    noResultView.setVisibility(View.VISIBLE);
                    String promptMessage = String.format(APP.getString(R.string.search_keywords_null), keyWords);
                    noResultPrompt.setText(promptMessage);
                }
                // Flag 1 removes the footer and sets the end flag, which stops bottom paging. Flag
                // 2 sets the start flag, which stops top paging, and removes the footer only if a
                // backfill marked it.
                if (searcher.getSearchFlag() == 1) {
                    if (resultListView.getFooterViewsCount() > 0) {
                        resultListView.removeFooterView(footerView);
                    }
                    setSearchEnd(true);
                } else if (searcher.getSearchFlag() == 2) {
                    setSearchFirst(true);
                    removeFooterAndSelectLast();
                }

                searchInProgress = false;
                APP.showToast(R.string.search_end);
            }
        });
    }

    /**
     * Refreshes the list. Under flag 2 it reselects the row that was first visible, so results
     * inserted above do not shift the view. If that item is now at index 10 after 10 earlier
     * results arrived, index 10 is selected; a negative lookup becomes 0.
     */
    public synchronized void onSearchChange() {
        mSearchBaseAdapter.notifyDataSetChanged();
        if (searcher.getSearchFlag() == 2) {
            Object item = resultListView.getFirstVisibleItem();
            int position = mSearchBaseAdapter.getItemPosition(item);
            position = position > 0 ? position : 0;
            resultListView.setSelection(position);
        }
    }

    /**
     * Marks a request as pending so the scroll listener sends no other.
     */
    public void onSearchStart() {
        searchInProgress = true;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.resultListView.setOnItemClickListener(listener);
    }

    /**
     * Index of the first visible row in the result list.
     */
    public int getSelect() {
        return resultListView.getFirstVisiblePosition();
    }

    /**
     * Clears the pending flag and, if a backfill marked it, removes the footer and selects the
     * last row.
     */
    public void onSearchOK() {
        searchInProgress = false;
        removeFooterAndSelectLast();
    }

    /**
     * A view over searchResultData with no item list of its own; an empty or missing data object
     * gives zero rows.
     */
    public class SearchBaseAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (searchResultData == null) {
                return 0;
            } else {
                return searchResultData.getSize();
            }
        }

        @Override
        public synchronized Object getItem(int position) {
            if (searchResultData == null) {
                return 0;
            }
            Object object = null;
            // Out-of-range positions give null. getView then returns convertView unchanged, and
            // the scroll listener skips the request.
            if (position < getCount() && position >= 0) {
                object = searchResultData.getItem(position);
            }
            return object;
        }

        int getItemPosition(Object item) {
            if (searchResultData == null) {
                return 0;
            } else {
                return searchResultData.getPositionByItem(item);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchItem item = (SearchItem) getItem(position);
            if (item == null) {
                return convertView;
            }
            SearchTextView searchTextView = null;
            // Fresh rows are inflated and searched once. Reused rows keep their SearchTextView in
            // the tag, which saves a findViewById per bind.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.pop_read_search_list_item, null);
                searchTextView = (SearchTextView) convertView.findViewById(R.id.search_content_id);
            } else {
                searchTextView = (SearchTextView) convertView.getTag();
            }
            // Passes the result's summary together with the current shared keywords.
            searchTextView.setSearchKeyWords(item.mSearchSummary, getKeywords());
            // The tag is reset on every bind, so a reused row always carries its SearchTextView.
            convertView.setTag(searchTextView);
            return convertView;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void build(int flag) {
        super.build(flag);
        enableAnimation();
        ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.pop_read_search_list, this);
        root.setBackgroundColor(getResources().getColor(R.color.color_common_window_background));
        initToolbar();
        resultListView = (SearchListView) root.findViewById(R.id.reading__search_text_view__result);
        footerView = mInflater.inflate(R.layout.pop_read_search_list_footer, null);
        resultListView.setVisibility(View.INVISIBLE);
        resultListView.setOnScrollListener(scrollListener);
        resultListView.setSearchListViewListener(listViewListener);
        initPromptView = (TextView) root.findViewById(R.id.tv_init_prompt);
        noResultView = root.findViewById(R.id.llNotResult);
        noResultPrompt = (TextView) noResultView.findViewById(R.id.tv_prompt);
        // On a notch screen in landscape, elements 0 and 2 of the notch padding become the list's
        // left and right padding.
        if (DisplayUtil.isNotchScreen && !mIsScreenPortrait)
            resultListView.setPadding(DisplayUtil.getNotchPadding()[0], 0, DisplayUtil.getNotchPadding()[2], 0);
    }
    
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // The toolbar grows by the status bar height and gets it as top padding when APP reports
        // multi-window mode and not the bottom pane; otherwise it returns to the plain title bar
        // height.
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();

        if (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom) {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height) + Util.getStatusBarHeight();
            toolbar.setPadding(0, Util.getStatusBarHeight(), 0, 0);
        } else {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
            toolbar.setPadding(0, 0, 0, 0);
        }
        toolbar.setLayoutParams(layoutParams);
        toolbar.invalidate();

        // Uses the passed flag for the list: zero bottom padding in a top pane, else the
        // navigation bar height. This replaces any bottom padding added by setContentPadding.
        if (isInMultiWindowMode && !APP.isInMultiWindowBottom) {
            resultListView.setPadding(resultListView.getPaddingLeft(), resultListView.getPaddingTop(), resultListView.getPaddingRight(), 0);
        } else {
            resultListView.setPadding(resultListView.getPaddingLeft(), resultListView.getPaddingTop(), resultListView.getPaddingRight(), DeviceInfor.getNavigationBarHeight(APP.getCurrActivity()));
        }
    }

    @Override
    public void onEnterAnimation() {
        // Plays the panel's enter animation on this window.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter);
        startAnimation(animation);
    }

    @Override
    public void onCloseAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit);
        // Hands the exit animation to the base window's mAnimationListener before starting it.
        animation.setAnimationListener(mAnimationListener);
        startAnimation(animation);
    }

    /**
     * Acts only when a backfill set needSetSearchEnd and the footer is present, and it clears the
     * mark. The selection is posted so it runs after the list has taken the footer change; with 15
     * results it selects index 14.
     */
    private void removeFooterAndSelectLast() {
        if (searchResultData.isNeedSetSearchEnd() && resultListView.getFooterViewsCount() > 0) {
            resultListView.removeFooterView(footerView);
            searchResultData.setNeedSetSearchEnd(false);
            Handler handler = new Handler(getContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resultListView.setSelection(searchResultData.getSize() - 1);
                }
            });
        }
    }

    /**
     * 是否已向前搜索到开头
     */
    private boolean isFirstSearch() {
        // Missing data counts as not at the start, leaving the top-paging check to its other
        // conditions.
        if (searchResultData == null) {
            return false;
        }
        return searchResultData.isSearchFirst();
    }

    private void setSearchFirst(boolean isSearchFirst) {
        if (searchResultData == null) {
            return;
        }
        searchResultData.setSearchFirst(isSearchFirst);
    }

    /**
     * 是否已经搜索完毕
     */
    private boolean isSearchEnd() {
        // Missing data counts as not finished, leaving the bottom-paging check to its other
        // conditions.
        if (searchResultData == null) {
            return false;
        }
        return searchResultData.isSearchEnd();
    }

    private void setSearchEnd(boolean isSearchEnd) {
        if (searchResultData == null) {
            return;
        }
        searchResultData.setSearchEnd(isSearchEnd);
    }

    /**
     * Does nothing without shared data. startSearch stores keywords here before sending the
     * request, so rows bind with the new keywords.
     */
    private void setKeywords(String keywords) {
        if (searchResultData == null) {
            return;
        }
        searchResultData.setKeyWords(keywords);
    }

    private String getKeywords() {
        if (searchResultData == null) {
            return null;
        }
        return searchResultData.getKeywords();
    }

    /**
     * Keywords are stored untrimmed when they hold any non-space character. Whitespace-only input
     * becomes "" and the type-1 request rejects it, while the stored keywords stay unchanged.
     */
    private void startSearch() {
        hideInput();
        SearchStartListener searchStartListener = this.searchStartListener;
        String keyWords = searchEditText.getText().toString();
        if (!TextUtils.isEmpty(keyWords.trim())) {
            setKeywords(keyWords);
        } else {
            keyWords = "";
        }
        if (searchStartListener != null) {
            searchStartListener.onStartSearch(1, keyWords);
        }
    }
    
    /**
     * Each guard avoids a redundant setVisibility. Showing also requires that the box is really
     * non-empty.
     */
    private void updateClearButton(final int state) {
        switch (state) {
        case View.VISIBLE: {
            if (clearButton.getVisibility() != View.VISIBLE && !"".equals(searchEditText.getText().toString())) {
                clearButton.setVisibility(View.VISIBLE);
            }
            break;
        }
        case View.INVISIBLE: {
            if (clearButton.getVisibility() != View.INVISIBLE) {
                clearButton.setVisibility(View.INVISIBLE);
            }
            break;
        }
        }
    }
    
    /**
     * Assigns the toolbar, searchEditText, clearButton and searchButton from the inflated layout.
     * The other methods use these, so this must run after the layout is inflated.
     */
    private void initToolbar() {
        toolbar = (ZYToolbar) findViewById(R.id.toolbar_layout_id);
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        toolbar.setNavigationEnabled(true);
        toolbar.setCoverColor(ThemeManager.getInstance().getColor(R.color.theme_statusbar_cover_color));

        // The toolbar is immersive on a notch screen in portrait when the read config hides the
        // system bar, or in a multi-window top pane.
        toolbar.setImmersive((DisplayUtil.isNotchScreen && mIsScreenPortrait && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) || (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        addThemeView(toolbar);

        View searchLayout = findViewById(R.id.search_layout);
        // The theme's gradient flag chooses between the title bar drawable and a transparent
        // background.
        boolean gradient = ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient);
        if (!gradient) {
            searchLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        } else {
            // The color is fully transparent, so no title bar background is drawn when the theme
            // uses a gradient.
            searchLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        searchLayout.setVisibility(View.VISIBLE);
        final FrameLayout searchEditBackground = (FrameLayout) searchLayout.findViewById(R.id.search_title_edit_background);
        searchEditBackground.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.booklibrary_search_input_view_background));
        
        searchEditText = (EditText) searchLayout.findViewById(R.id.search_edit_id);
        // The cursor color is set inside try; any Throwable is logged and the default cursor is
        // left in place.
        try {
            Util.setCursorColor(searchEditText, ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
        } catch (Throwable e) {
            LOG.e(e);
        }
        searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setOnClickListener(clickListener);
        searchEditText.setOnEditorActionListener(editorActionListener);
        
        clearButton = (ImageView) searchLayout.findViewById(R.id.search_clear_btn);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(clickListener);
        
        searchButton = searchLayout.findViewById(R.id.search_tv);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });

        // The keyboard is requested 800 ms after setup rather than at once.
        searchEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtil.requestVirtualKeyboard(getContext(), searchEditText);
            }
        }, 800);
    }
    
    /**
     * Adds to the current bottom padding, so the effect builds up: two calls with 40 add 80.
     * onMultiWindowModeChanged later overwrites it.
     */
    public void setContentPadding(int bottom) {
        resultListView.setPadding(resultListView.getPaddingLeft(), resultListView.getPaddingTop(), resultListView.getPaddingRight(), resultListView.getPaddingBottom() + bottom);
    }
    
}
