/*
 * Builds a pull-to-refresh RecyclerView with an empty-state text and a centred progress circle
 * over it, and binds it to MessagePresenter. The adapter reads the presenter's msgItems list, and
 * methods here change that same list. The presenter drives loading and reports back through the
 * on… callbacks. Every change ends in onAdapterDataChanged, which redraws the rows and shows the
 * empty text when there are none. Paging starts from the scroll listener and is guarded by
 * loadingMore until a load-more callback clears it.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.message.adapter.MessageListAdapter;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.data.ResultBean;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MessagePresenter;
import com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow;

import java.util.Arrays;
import java.util.List;

/**
 * One list of the message centre. Without a footer (a tab of MessageFragment) it lists the groups
 * of a module ("moduleType") followed by its messages; MessageListFragment shows one group and
 * pages through it. The arguments: "title", "moduleType", "groupType" and the tab number "type".
 */
public class MessageBaseFragment extends BaseFragment<MessagePresenter> {

    /**
     * Protected so subclasses such as MessageListFragment can reach the list and its refresh
     * layout.
     */
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected TextView emptyLayout;
    protected ZYMenuPopWindow menuPopWindow;
    private MessageListAdapter<MsgItemData> adapter;
    private ProgressBar loadingView;
    /**
     * True from loadMore until onLoadMoreSuccess or onLoadMoreFailed, so further scrolling cannot
     * send a second page request meanwhile.
     */
    private boolean loadingMore;

    public MessageBaseFragment() {
        super();
        setPresenter(new MessagePresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        recyclerView = new RecyclerView(getActivity());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is given mPresenter.msgItems, and the methods below edit that list and then
        // notify.
        adapter = new MessageListAdapter<>(getActivity(), mPresenter, mPresenter.msgItems);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // The next page is asked for when the last row shows and the server holds more.
                if (!loadingMore && dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1
                        && mPresenter.getItemCount() < mPresenter.getTotalCount()) {
                    // Example: 20 rows loaded of 45 on the server, the last row in view, scrolling
                    // down, nothing pending: the request goes out. At 45 of 45, or on an upward
                    // scroll (dy not above 0), nothing happens.
                    loadMore();
                }
            }
        });
        swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull spinner is stopped later by hideLoading.
                mPresenter.refreshByUser();
            }
        });
        swipeRefreshLayout.addView(recyclerView);
        root.addView(swipeRefreshLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        emptyLayout = new TextView(getActivity());
        emptyLayout.setText(R.string.message_loading_not_message);
        emptyLayout.setGravity(Gravity.CENTER);
        // Starts hidden; onAdapterDataChanged shows it only when the adapter has no rows.
        emptyLayout.setVisibility(View.GONE);
        root.addView(emptyLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadingView = new ProgressBar(getActivity());
        loadingView.setVisibility(View.GONE);
        root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    /**
     * Group mode: true pages through one group (MessageListFragment).
     */
    public boolean supportsFooter() {
        return false;
    }

    public int getMessageType() {
        // 0 when there are no arguments.
        return getArguments() == null ? 0 : getArguments().getInt("type");
    }

    /**
     * The tab's name, the pager's page title.
     */
    public String getGroupType() {
        // With arguments but no "title", getString gives null, not "".
        return getArguments() == null ? "" : getArguments().getString("title");
    }

    public int getDataCount() {
        // 0 before onCreateView has made the adapter.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            // Also ends the pull spinner. swipeRefreshLayout is made alongside loadingView, so the
            // null check covers both.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public void loadMore() {
        // Set before the request, so a reply that arrives at once and clears the flag is not
        // undone.
        loadingMore = true;
        mPresenter.loadMore();
    }

    public void onDataRefreshed(ResultBean<MsgBody> result, List<MsgItemData> items, String refreshType, boolean groupMode) {
        // Every refresh redraws from msgItems; only a refresh that follows a delete adds a toast.
        onAdapterDataChanged();
        if (MessagePresenter.REFRESH_TYPE_BY_DELETE.equals(refreshType)) {
            APP.showToast(R.string.message_checked_delete_success);
        }
    }

    public void onRefreshFailed(Exception exception) {
        APP.showToast(R.string.message_refresh_fail);
        onAdapterDataChanged();
    }

    public void onLoadMoreSuccess(ResultBean<MsgBody> result) {
        loadingMore = false;
        onAdapterDataChanged();
    }

    public void onLoadMoreFailed(Exception exception) {
        // Clears the flag so the next downward scroll can retry.
        loadingMore = false;
        APP.showToast(R.string.message_refresh_fail);
    }

    public void setItemReadState(int position, int readState) {
        // Positions outside msgItems are ignored.
        if (position >= 0 && position < mPresenter.msgItems.size()) {
            mPresenter.msgItems.get(position).setIsRead(readState);
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * The long press menu of a row: delete it.
     */
    public void showMenu(View v, final int position, int x, int y) {
        // The window is made once and reused; a long press while it is showing does nothing.
        if (menuPopWindow != null && menuPopWindow.isShowing()) {
            return;
        }
        if (menuPopWindow == null) {
            menuPopWindow = new ZYMenuPopWindow(null, Util.dipToPixel2(getActivity(), 120), WindowManager.LayoutParams.WRAP_CONTENT);
            menuPopWindow.setMenuItems(IMenu.initMessageMenu());
        }
        // The listener is set again on each call so it deletes this call's position.
        menuPopWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The one entry, MENU_ID_LOCAL_DELETE (3), deletes the row.
                if (id == IMenu.MENU_ID_LOCAL_DELETE && position < mPresenter.msgItems.size()) {
                    // The position is checked against the current size, because rows may have been
                    // removed while the menu was open.
                    mPresenter.deleteMessages(position, mPresenter.msgItems.get(position).getId());
                }
            }
        });
        // 51 (Gravity.LEFT | Gravity.TOP): x and y are the touch point.
        menuPopWindow.showAt(v, 51, x, y);
    }

    public void removeItem(int position) {
        APP.hideProgressDialog();
        // An invalid position removes nothing, but the list is still redrawn.
        if (position >= 0 && position < mPresenter.msgItems.size()) {
            mPresenter.msgItems.remove(position);
        }
        onAdapterDataChanged();
    }

    public void onDeleteFailed(int position) {
        APP.hideProgressDialog();
        APP.showToast(R.string.booklist_detail_delete_fail);
    }

    public void onDeleteSuccess(String type, Object result) {
        APP.hideProgressDialog();
        // On success every row is dropped, whatever the type.
        mPresenter.msgItems.clear();
        onAdapterDataChanged();
    }

    /**
     * ids: the deleted messages' ids, joined by commas.
     */
    public void deleteGroup(String ids) {
        // "12,15" becomes ["12","15"], and each item's id is compared as a string through
        // String.valueOf.
        List<String> deleted = Arrays.asList(ids.split(","));
        // Walks backwards so that a removal does not shift the items not yet checked.
        for (int i = mPresenter.msgItems.size() - 1; i >= 0; i--) {
            if (deleted.contains(String.valueOf(mPresenter.msgItems.get(i).getId()))) {
                mPresenter.msgItems.remove(i);
            }
        }
        onAdapterDataChanged();
        APP.showToast(R.string.message_checked_delete_success);
    }

    public void onBatchDeleteFailed() {
        APP.showToast(R.string.booklist_detail_delete_fail);
    }

    public void onCheckedDeleteFailed() {
        APP.showToast(R.string.booklist_detail_delete_fail);
        onAdapterDataChanged();
    }

    public void markAllAsRead() {
        for (MsgItemData item : mPresenter.msgItems) {
            // Only the local rows are set to 1, the value setItemReadState writes.
            item.setIsRead(1);
        }
        onAdapterDataChanged();
    }

    public void onMarkReadFailed() {
        APP.showToast(R.string.message_refresh_fail);
    }

    public void onPresenterDataChanged() {
        onAdapterDataChanged();
    }

    public void onAdapterDataChanged() {
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        // The empty text follows the adapter's count after every redraw.
        emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
