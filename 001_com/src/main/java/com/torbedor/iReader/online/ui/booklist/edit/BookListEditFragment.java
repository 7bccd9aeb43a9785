/*
 * Runs the screen for creating or editing a book list: a title bar with a publish button, and a
 * RecyclerView whose adapter reads the same edit data the presenter works on, plus an optional
 * load-more footer. The presenter drives it in both directions: the fragment passes user actions
 * (retry, publish, exit, load next page, results from the edit screen) to the presenter, and the
 * presenter calls the public methods here (updateList, removeItem, showNoMore, and so on) to
 * change the views. Those methods touch views created in onCreateView, so they depend on it having
 * run first. The publish button's alpha follows canPublish and is refreshed after each list
 * change.
 */
package com.torbedor.iReader.online.ui.booklist.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.EmptyView;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import ec.BookListItem;
import hc.BookListEditData;
import hc.BookListEditPresenter;

import java.util.List;

import jb.LoadMoreListener;

import kb.BookListEditAdapter;

import kc.FragmentRouter;

import te.FooterView;

import yd.StringUtil;

public class BookListEditFragment extends BaseFragment<BookListEditPresenter> {

    public static final int MODE_EDIT = 1;
    /**
     * Request code that startForResult passes along and onFragmentResult checks, so only results
     * from that launch are parsed as edited books.
     */
    public static final int REQUEST_CODE_EDIT = 1000;

    public EmptyView emptyView;
    public BookListEditAdapter adapter;
    public BookListEditData editData;
    public LinearLayoutManager layoutManager;
    public FooterView footerView;
    public TextView publishButton;

    /**
     * Scroll listener that calls loadMore; showNoMore sets its no-more flag and onLoadFinished
     * clears it again.
     */
    public final LoadMoreListener loadMoreListener = new LoadMoreListener(new LoadMoreListener.Callback() {
        @Override
        public void onLoadMore() {
            loadMore();
        }
    });

    /**
     * The presenter is set in the constructor because onCreateView and initTitleBar already query
     * it (isLoadMoreSupported, isCreateMode).
     */
    public BookListEditFragment() {
        setPresenter(new BookListEditPresenter(this));
    }

    /**
     * The footer goes to state 1 before the presenter is asked for the next page; the presenter
     * later moves it on through onLoadFinished, showNoMore, showFooterEnd or resetFooter.
     */
    private void loadMore() {
        footerView.setState(1);
        mPresenter.loadMoreBooks();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.booklist_edit, container, false);

        InterceptRelativeLayout rootView = view.findViewById(R.id.rootView);
        rootView.setIntercept(true);
        emptyView = view.findViewById(R.id.emptyView);
        emptyView.setClickCallback(new EmptyView.ClickCallback() {
            @Override
            public void onClick(View v) {
                mPresenter.retry();
            }
        });
        initTitleBar(view);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(0, 0, 0, Util.dipToPixel2(12));
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // One data object is built from the presenter and handed to the adapter, so updateList and
        // removeItem change exactly the list the adapter shows.
        editData = new BookListEditData(mPresenter);

        adapter = new BookListEditAdapter(editData);
        footerView = new FooterView(getContext());
        footerView.textView.setTextSize(13);
        footerView.setState(0);
        footerView.enabled = false;
        footerView.setOnStateChangedListener(new FooterView.OnStateChangedListener() {
            @Override
            public void onStateChanged(int newState) {
                // Footer state 3: load the next page again
                if (newState == 3) {
                    loadMore();
                }
            }
        });

        footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The footer and the load-more listener are attached only when the presenter supports
        // paging; otherwise scrolling never triggers loadMore.
        if (mPresenter.isLoadMoreSupported()) {
            adapter.addFooterView(footerView);
            recyclerView.addOnScrollListener(loadMoreListener);
        }

        // Starting a drag on the list hides the keyboard of the focused edit field.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }
        });
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // The result must carry a JSON array of BookListItem under "editBookList"; a null intent
        // or an empty string leaves the presenter untouched.
        if (requestCode == REQUEST_CODE_EDIT && data != null) {
            String bundle = data.getStringExtra("editBookList");
            if (StringUtil.isNotEmpty(bundle)) {
                List<BookListItem> result = JSON.parseArray(bundle, BookListItem.class);
                mPresenter.onBooksEdited(result);
            }
        }
    }

    private void initTitleBar(View view) {
        TitleBar titleBar = view.findViewById(R.id.title_bar);
        titleBar.setImmersive(getIsImmersive());
        titleBar.setNavigationIcon(R.drawable.titlebar_back_white);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.onExit();
                finish();
            }
        });
        Util.setActionBarBackground(titleBar.getNavigationView(), getActivity());
        titleBar.setColorFilter(getResources().getColor(R.color.item_h1_text_color));
        // The title depends on the presenter's mode, either creating a new list or editing an
        // existing one.
        if (mPresenter.isCreateMode()) {
            titleBar.setTitle("新建书单");
        } else {
            titleBar.setTitle("编辑书单");
        }

        publishButton = new TextView(getActivity());
        publishButton.setText("发布");
        publishButton.setTextSize(13);
        publishButton.setGravity(Gravity.CENTER);
        publishButton.setTextColor(getContext().getResources().getColor(R.color.fcfcfc));
        publishButton.setBackgroundResource(R.drawable.corner3_e8554d);
        ViewGroup.MarginLayoutParams params = new TitleBar.LayoutParams(Util.dipToPixel2(50), Util.dipToPixel2(30));
        params.rightMargin = Util.dipToPixel2(16);
        publishButton.setLayoutParams(params);
        // The button starts dimmed at 0.35 until updatePublishButton finds that canPublish is
        // true.
        publishButton.setAlpha(0.35f);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that come too fast after an earlier one are dropped, so publish is not sent
                // twice.
                if (PluginRely.inQuickClick()) {
                    return;
                }
                mPresenter.publish();
            }
        });

        titleBar.addMenu(new Menu<View>() {
            @Override
            public View getMenuView() {
                return publishButton;
            }
        });
    }

    @Override
    public boolean onBackPress() {
        // The presenter is told about the exit before the base class handles back, just as the
        // navigation icon does before finish().
        mPresenter.onExit();
        return super.onBackPress();
    }

    /**
     * A null list or an out-of-range position leaves the list as it is, but the publish button is
     * still re-evaluated either way.
     */
    public void removeItem(int position) {
        if (editData.getItems() != null) {
            if (position >= 0 && position < editData.getItems().size()) {
                editData.getItems().remove(position);
                adapter.notifyItemRemoved(position);
            }
        }
        updatePublishButton();
    }

    public void showLoading() {
        emptyView.showLoading();
    }

    /**
     * Resets the footer to state 0 and clears the no-more flag, so scrolling can request pages
     * again.
     */
    public void onLoadFinished() {
        emptyView.hide();
        footerView.setState(0);
        loadMoreListener.setNoMore(false);
    }

    public void showLoadFailed() {
        emptyView.showRetry();
    }

    public void showFooterEnd() {
        footerView.setState(3);
    }

    public void resetFooter() {
        footerView.setState(0);
    }

    public void openUrl(@Nullable String url) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        // Spaces are stripped before URL parameters are appended; if the fragment has no activity,
        // nothing is opened.
        final String realUrl = url.replace(" ", "");
        if (getActivity() != null) {
            PluginRely.startActivityOrFragment(getActivity(), PluginRely.appendURLParam(realUrl), null);
        }
    }

    public void showNoMore() {
        // Setting no-more stops the scroll listener from asking for more pages until
        // onLoadFinished clears it.
        loadMoreListener.setNoMore(true);
        footerView.setState(2, "没有更多了~");
    }

    public void setLoadMoreEnabled(boolean enable) {
        loadMoreListener.setEnabled(enable);
    }

    public void refreshItem(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * Replaces the whole list and rebinds every row, then refreshes the publish button because the
     * content may now meet or fail canPublish.
     */
    public void updateList(List<Object> items) {
        editData.setItems(items);
        adapter.notifyDataSetChanged();
        updatePublishButton();
    }

    public void updatePublishButton() {
        if (mPresenter.canPublish()) {
            publishButton.setAlpha(1f);
        } else {
            publishButton.setAlpha(0.35f);
        }
    }

    /**
     * Acts only when the shared edit field exists, is visible and has focus; clearing focus
     * afterwards stops it from bringing the keyboard back.
     */
    private void hideKeyboard() {
        EditText edit = editData.getEditText();
        if (edit != null && edit.getVisibility() == View.VISIBLE && edit.isFocused()) {
            Util.hideVirtualKeyboard(getActivity(), edit);
            edit.clearFocus();
        }
    }

    /**
     * A null activity returns without launching. Otherwise the mode and the possibly-null
     * bookListId travel in the bundle, and REQUEST_CODE_EDIT routes the reply to onFragmentResult.
     */
    public static void startForResult(@Nullable Activity context, int type, @Nullable String bookListId, boolean animation) {
        if (context == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("mode", type);
        bundle.putString("bookListId", bookListId);
        PluginRely.startActivityOrFragmentForResult(context, FragmentRouter.buildUrl("BookListEditFragment"), bundle, REQUEST_CODE_EDIT, animation);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard when the screen stops so it does not stay open over the next screen.
        hideKeyboard();
    }
}
