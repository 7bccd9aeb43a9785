/*
 * Builds the views for one tab of the download manager: a RecyclerView with a vertical
 * LinearLayoutManager, a ManageView bar, a DeleteView for the bottom and an EmptyView. None of
 * them is added to a parent here, and getters hand them out. The constructor stores the tab name
 * before creating the views, because the manage bar's type is decided from it. The remaining
 * fields are flags and a selected count that this class stores but does not act on.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.tools.LOG;

public class DownloadManagePanel {

    public static final String TAG = "e";

    /**
     * Tab titles; only DOWNLOADED_TAB switches the manage bar into manage type.
     */
    public static final String DOWNLOADED_TAB = "已下载";
    public static final String DOWNLOADING_TAB = "下载中";

    /**
     * Read once while the manage bar is built, so calling setTabName afterwards does not change
     * the bar.
     */
    private String tabName;

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;

    private Context context;
    private ManageView manageView;
    private DeleteView deleteView;
    private EmptyView emptyView;
    private boolean manageEnabled = false;
    private boolean deleteEnabled = false;
    private boolean emptyShown = false;
    private int selectedCount = 0;

    public DownloadManagePanel(Context context, String title, RecyclerView.Adapter adapter) {
        tabName = title;
        this.context = context;
        initRecyclerView(adapter);
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    /**
     * Replaces the adapter on both this panel and its RecyclerView, so getAdapter matches what is
     * shown.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
    }

    public void setTabName(String name) {
        tabName = name;
    }

    public EmptyView getEmptyView() {
        return emptyView;
    }

    public String getTabName() {
        return tabName;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public ManageView getManageView() {
        return manageView;
    }

    private void initRecyclerView(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        recyclerView = new RecyclerView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin equals the manage bar's height, the same dimension used for the bar, so
        // the list starts just below the bar when both sit in one FrameLayout.
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height);
        recyclerView.setLayoutParams(params);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With no item animator, inserts, removals and changes update rows without animation.
        recyclerView.setItemAnimator(null);

        // Called here so the top views are created right after the list during construction, when
        // tabName is already set.
        initTopViews();
    }

    private void initTopViews() {
        manageView = new ManageView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height));
        manageView.setLayoutParams(params);
        // A null or empty tab name leaves ManageView's default type in place.
        if (!TextUtils.isEmpty(tabName)) {
            manageView.setIsManageType(tabName.equals(DOWNLOADED_TAB));
        }
        // Each callback only writes a debug log line.
        manageView.setActionListener(new ManageView.ActionListener() {
            @Override
            public void onEditStarted() {
                LOG.D(TAG, "onManageClicked");
            }

            @Override
            public void onEditCanceled() {
                LOG.D(TAG, "onCancelClicked");
            }

            @Override
            public void onSelectAll(boolean isCheck) {
                LOG.D(TAG, "onSelectAllClicked " + isCheck);
            }

            @Override
            public void onStopAll() {
                LOG.D(TAG, "onPauseAllClicked");
            }

            @Override
            public void onStartAll() {
                LOG.D(TAG, "onStartAllClicked");
            }

            @Override
            public void onClear() {
                LOG.D(TAG, "onClearAllClicked");
            }
        });

        deleteView = new DeleteView(context);
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.download_delete_view_height));
        // Pinned to the bottom and hidden until a caller makes it visible.
        deleteParams.gravity = Gravity.BOTTOM;
        deleteView.setLayoutParams(deleteParams);
        deleteView.setVisibility(View.GONE);

        emptyView = new EmptyView(context);
        // Starts hidden like the delete view.
        emptyView.setVisibility(View.GONE);
    }

    public DeleteView getDeleteView() {
        return deleteView;
    }

    /**
     * The selected count and the three flags are plain state for the caller; setting them changes
     * no view.
     */
    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    public boolean isManageEnabled() {
        return manageEnabled;
    }

    public void setManageEnabled(boolean manageEnabled) {
        this.manageEnabled = manageEnabled;
    }

    public boolean isDeleteEnabled() {
        return deleteEnabled;
    }

    public void setDeleteEnabled(boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
    }

    public boolean isEmptyShown() {
        return emptyShown;
    }

    public void setEmptyShown(boolean emptyShown) {
        this.emptyShown = emptyShown;
    }
}
