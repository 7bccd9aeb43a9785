/*
 * A book-selection screen for a book list that hands every user action to a BookListPresenter,
 * which calls back into the public show, footer, list and button methods to update the views. In
 * add mode the title bar shows a fixed title. In the other mode it shows a search field whose
 * typing is debounced, then searched through the presenter. The views must exist before the
 * presenter calls back: updateConfirmButton, setBookList and the footer methods use views assigned
 * in onCreateView and setupTitleBar. Paging runs from a scroll listener through loadMore to the
 * presenter's fetchNextPage. Results of a screen opened with request code 1000 are merged back in
 * onFragmentResult.
 */
package com.torbedor.iReader.online.ui.booklist.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.EmptyView;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import presenter.BookListPresenter;

import model.BookListItem;

import data.BookListEditData;

import java.util.List;

import listener.LoadMoreListener;

import adapter.BookListEditAdapter;

import router.FragmentRouter;

import footer.FooterView;

import util.StringUtil;

public class BookListAddFragment extends BaseFragment<BookListPresenter> {
    public EditText searchEditText;
    public ImageView clearIcon;
    public EmptyView emptyView;
    public TextView searchButton;
    public FooterView footerView;
    public LinearLayoutManager layoutManager;
    public BookListEditAdapter adapter;
    /**
     * Item data shared with the adapter below; setBookList writes into it and then redraws the
     * adapter.
     */
    public BookListEditData bookListAdapter;
    /**
     * Added as a scroll listener in onCreateView; showNoMore and setLoadMoreEnabled switch its
     * paging off, and resetLoadState switches it back on.
     */
    public final LoadMoreListener loadMoreListener = new LoadMoreListener(new LoadMoreListener.LoadMoreCallback() {
        @Override
        public void onLoadMore() {
            BookListAddFragment.this.loadMore();
        }
    });
    /**
     * Last non-empty text seen by the watcher. searchRunnable reads it when it fires, so a delayed
     * search always uses the newest text, not the text present when it was posted.
     */
    public String searchText = "";

    /**
     * The presenter is set in the constructor because onCreateView and setupTitleBar query
     * isAddMode and isSearching before any other setup.
     */
    public BookListAddFragment() {
        this.setPresenter(new BookListPresenter(this));
    }

    private void setupTitleBar(View rootView) {
        TitleBar titleBar = rootView.findViewById(R.id.title_bar);
        titleBar.setImmersive(getIsImmersive());
        titleBar.setNavigationIcon(R.drawable.titlebar_back_white);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In search mode, back does not close the screen: it hides the keyboard, then
                // leaves search mode 100 ms later.
                if (mPresenter.isSearching()) {
                    hideSearchInput();
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPresenter.setSearchMode(false);
                        }
                    }, 100L);
                } else {
                    finish();
                }
            }
        });
        Util.setActionBarBackground(titleBar.getNavigationView(), getActivity());
        titleBar.setColorFilter(getResources().getColor(R.color.item_h1_text_color));

        // The custom bar is inflated without attaching, so its listeners can be wired first; it is
        // added to the title bar only at the end of this method.
        titleBar.setContentInsetRight(0);
        View searchBarLayout = LayoutInflater.from(getActivity()).inflate(
                R.layout.book_list_search_title_bar, titleBar, false);
        searchEditText = searchBarLayout.findViewById(R.id.edit_text_view);
        clearIcon = searchBarLayout.findViewById(R.id.function_icon);
        // Text listeners are registered only outside add mode, so in add mode typing never
        // triggers a search and searchText stays empty.
        if (mPresenter.isAddMode()) {
            titleBar.setTitle("添加书籍");
        } else {
            searchEditText.setVisibility(View.VISIBLE);
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Both action ids submit the field. The keyword is trimmed, so input of only
                    // spaces becomes empty and ends in the empty-input toast.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                        String keyword = searchEditText.getText()
                                .toString().trim();
                        submitSearch(keyword);
                        hideSearchInput();
                        return true;
                    }
                    return false;
                }
            });
            searchEditText.addTextChangedListener(searchTextWatcher);
            clearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Emptying the text fires the watcher's empty branch, which cancels any
                    // pending search and clears the results.
                    searchEditText.setText("");
                    Util.showVirtualKeyboard(getActivity(), searchEditText);
                }
            });
        }

        searchButton = searchBarLayout.findViewById(R.id.search_tv);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated quick taps are dropped, so search mode is entered once per real tap.
                if (PluginRely.inQuickClick()) {
                    return;
                }
                mPresenter.setSearchMode(true);
            }
        });
        // This must follow the assignment of searchButton above, because updateConfirmButton
        // writes the button's label.
        updateConfirmButton();

        titleBar.addView(searchBarLayout);
    }


    private void loadMore() {
        // The footer moves to state 1 before the presenter is asked for the next page.
        footerView.setState(1);
        mPresenter.fetchNextPage();
    }

    public final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text cancels the pending search and clears results, without showing the
            // empty-input toast that submitSearch would give.
            if (s.length() == 0) {
                removeSearchCallbacks();
                searchText = "";
                clearIcon.setVisibility(View.GONE);
                mPresenter.clearSearchResult();
            } else {
                // Unchanged text does not restart the 800 ms delay, so a repeated callback with
                // the same text cannot postpone a pending search.
                if (searchText.equals(s.toString())) {
                    return;
                }
                searchText = s.toString();
                clearIcon.setVisibility(View.VISIBLE);
                postSearchDelayed();
            }
        }
    };

    public final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            submitSearch(searchText);
        }
    };

    private void removeSearchCallbacks() {
        searchEditText.removeCallbacks(searchRunnable);
    }

    private void submitSearch(String keyword) {
        // Null or empty keywords stop here with a toast, and the presenter is not called.
        if (TextUtils.isEmpty(keyword)) {
            PluginRely.showToast(getString(R.string.book_list_general__input_null));
            return;
        }
        mPresenter.searchBooks(keyword);
    }

    private void postSearchDelayed() {
        // This is a debounce. If "a", "ab" and "abc" are typed 300 ms apart, each post cancels the
        // one before, and one search for "abc" runs 800 ms after the last key.
        searchEditText.removeCallbacks(searchRunnable);
        searchEditText.postDelayed(searchRunnable, 800L);
    }

    private void hideSearchInput() {
        Util.hideKeyBoard(searchEditText, getActivity());
        // The parent is made focusable before clearFocus, so focus has another view to move to and
        // leaves the edit text.
        if (searchEditText.getVisibility() == View.VISIBLE && searchEditText.isFocused()) {
            View view = (View) searchEditText.getParent();
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            searchEditText.clearFocus();
        }
    }

    /**
     * @param activity    启动界面
     * @param mode        模式
     * @param bookListId  书单id
     * @param editBookList 要修改的的书单数据
     */
    public static void startBookListAdd(@Nullable Activity activity, int mode, @Nullable String bookListId,
                                        @Nullable String editBookList) {
        // A null activity starts nothing. Request code 1000 is the code that onFragmentResult
        // accepts.
        if (activity == null) {
            return;
        }
        Bundle param = new Bundle();
        param.putInt("mode", mode);
        param.putString("bookListId", bookListId);
        param.putString("editBookList", editBookList);
        PluginRely.startActivityOrFragmentForResult(activity, FragmentRouter.getRoute("BookListAddFragment"), param, 1000, false);
    }

    /**
     * After a full redraw the button label is refreshed too, because the selection count may have
     * changed.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
        updateConfirmButton();
    }

    /**
     * Loading shows the spinner, content with no books the empty prompt set in onCreateView, and an
     * error the retry prompt, whose tap calls retryLoad.
     */
    public void showLoading() {
        emptyView.showLoading();
    }

    public void showContent() {
        emptyView.showEmpty();
    }

    public void showError() {
        emptyView.showRetry();
    }

    /**
     * State 3 is the footer state on which the listener registered in onCreateView calls loadMore.
     */
    public void showFooterEnd() {
        footerView.setState(3);
    }

    public void showFooterIdle() {
        footerView.setState(0);
    }

    /**
     * This undoes showNoMore and the footer state, so a fresh load can page again.
     */
    public void resetLoadState() {
        emptyView.hide();
        footerView.setState(0);
        loadMoreListener.setFinished(false);
    }

    public void openUrl(@Nullable String url) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        // Spaces are removed from the link before the app's parameters are appended.
        url = url.replace(" ", "");
        if (getActivity() != null) {
            PluginRely.startActivityOrFragment(getActivity(), PluginRely.appendURLParam(url), null);
        }
    }

    /**
     * Marking the listener finished stops further loadMore calls until resetLoadState runs.
     */
    public void showNoMore() {
        loadMoreListener.setFinished(true);
        footerView.setStateWithText(2, "没有更多了~");
    }

    @Override
    public void finish() {
        hideSearchInput();
        super.finish();
    }


    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreListener.setLoadMoreEnabled(enabled);
    }

    public void updateConfirmButton() {
        // With 3 books selected the label reads "完成(3)". With 0 it stays "完成".
        String text = "完成";
        if (mPresenter.getSelectedCount() > 0) {
            text = "完成(" + mPresenter.getSelectedCount() + ")";
        }
        searchButton.setText(text);
    }

    public void notifyItemChangedAt(int index) {
        adapter.notifyItemChanged(index);
    }

    /**
     * The whole data set is replaced, so the list is redrawn in full rather than item by item.
     */
    public void setBookList(List<Object> data) {
        bookListAdapter.setData(data);
        refreshList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In search mode the keyboard is opened 600 ms after creation, posted on the edit text
        // that setupTitleBar assigned.
        if (mPresenter.isSearching()) {
            searchEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Util.showVirtualKeyboard(getActivity(), searchEditText);
                }
            }, 600);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.booklist_edit, container, false);
        emptyView = rootView.findViewById(R.id.emptyView);
        emptyView.setClickCallback(new EmptyView.ClickCallback() {
            @Override
            public void onClick(View view) {
                mPresenter.retryLoad();
            }
        });
        emptyView.tipsView.setTextColor(getResources().getColor(R.color.item_h3_text_color));
        // The empty prompt differs by mode: add mode shows an empty-list icon and tip, and search
        // mode shows a no-result icon and tip.
        if (mPresenter.isAddMode()) {
            emptyView.rootView.setBackground(null);
            emptyView.emptyIcon = R.drawable.book_list_none_book;
            emptyView.emptyTip = "暂无书籍，去搜搜吧~";
        } else {
            emptyView.emptyIcon = R.drawable.search_no_result;
            emptyView.emptyTip = "没有找到您搜的内容~";
        }
        // The title bar must be set up before any presenter callback, because it assigns
        // searchEditText, clearIcon and searchButton.
        setupTitleBar(rootView);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setClipToPadding(false);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        bookListAdapter = new BookListEditData(mPresenter);
        adapter = new BookListEditAdapter(bookListAdapter);
        // Taps on the footer do nothing; only reaching state 3 triggers loading through its
        // listener.
        footerView = new FooterView(getContext());
        footerView.textView.setTextSize(13);
        footerView.setState(0);
        footerView.clickable = false;
        footerView.setStateListener(new FooterView.StateListener() {
            @Override
            public void onStateChanged(int state) {
                if (state == 3) {
                    loadMore();
                }
            }
        });
        footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The footer is attached before the adapter is set on the list, so it appears from the
        // first layout on.
        adapter.addFooter(footerView);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(loadMoreListener);
        // Any change in scroll state hides the keyboard and clears focus from the search field.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                hideSearchInput();
            }
        });
        // In search mode the list gets 6 dp of top padding. Because clipToPadding is false, items
        // still scroll through that padding.
        if (mPresenter.isSearching()) {
            recyclerView.setPadding(0, Util.dipToPixel2(6), 0, 0);
        }
        return rootView;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Results are used only in add mode, only for request code 1000, and only when an intent
        // came back.
        if (!mPresenter.isAddMode() || requestCode!=1000 || data == null) {
            return;
        }
        String json = data.getStringExtra("editBookList");
        boolean openSearch = data.getBooleanExtra("finish", false);
        // A non-empty "editBookList" JSON is parsed into BookListItem objects, applied by the
        // presenter, and the list is redrawn. A true "finish" flag then enters search mode; one
        // result can do both.
        if (StringUtil.isNotEmpty(json)) {
            List<BookListItem> list = JSON.parseArray(json, BookListItem.class);
            mPresenter.applyEditList(list);
            refreshList();
        }
        if (openSearch) {
            mPresenter.setSearchMode(true);
        }
    }
}
