/*
 * Shows the list of files queued for upload over Wi-Fi, with an empty view when there are none and
 * a toolbar item that clears the list after confirmation. The presenter created in the constructor
 * drives the screen through setItems, updateProgress, updateStatus and showSyncDialog, and it is
 * also handed to the adapter. Progress and status updates touch only the row views currently
 * attached to the RecyclerView, found by the item object stored as each row's tag; rows not
 * attached are skipped. Dialog confirmations go back to the presenter as requestClose or
 * cancelSending.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.UploadListAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.WifiSendlistPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.List;

public class WifiSendlistFragment extends BaseFragment<WifiSendlistPresenter> {

    private RecyclerView recyclerView;
    private EmptyView emptyView;
    private UploadListAdapter adapter;

    public WifiSendlistFragment() {
        // The presenter is set in the constructor, so mPresenter exists before any lifecycle
        // callback or menu click uses it.
        setPresenter(new WifiSendlistPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifi_sendlist, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.wifi_send_recycle);
        // No adapter is set here; setItems creates one on the first non-empty list.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        emptyView = (EmptyView) view.findViewById(R.id.wifi_send_empty);
        emptyView.setText("暂无上传内容");
        return view;
    }

    @Override
    protected void initToolbar(View view) {
        super.initToolbar(view);
        mToolbar.setTitle("传输列表");
        mToolbar.inflateMenu(R.menu.menu_wifi_sendlist);
        mToolbar.getMenu().findItem(R.id.menu_wifisend_id).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The clear action records a click event with page_type upload_list and
                // cli_res_type clear before asking for confirmation.
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", "upload_list");
                map.put("page_name", "上传列表");
                map.put("cli_res_type", "clear");
                BEvent.clickEvent(map, true, null);
                showClearDialog();
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void updateProgress(FileIndexItem fileIndexItem) {
        // Writes "uploaded/total", formatting both sizes with Util.getFileSizeFormatStr. It does
        // nothing when the row is not attached or has no progress view.
        View view = findItemView(fileIndexItem);
        if (view == null || view.findViewById(R.id.progress) == null) {
            return;
        }
        String progress = String.format("%s/%s", Util.getFileSizeFormatStr(fileIndexItem.mUploadSize), Util.getFileSizeFormatStr(fileIndexItem.mTotalSize));
        ((TextView) view.findViewById(R.id.progress)).setText(progress);
    }

    public void updateStatus(FileIndexItem fileIndexItem) {
        View view = findItemView(fileIndexItem);
        if (view != null && view.findViewById(R.id.status) != null) {
            ((UploadStatusView) view.findViewById(R.id.status)).setStatus(fileIndexItem.mUploadStatus);
        }
        if (view != null && view.findViewById(R.id.progress) != null) {
            TextView tv = (TextView) view.findViewById(R.id.progress);
            // Status 4 shows the failure text and 5 the success text; any other value shows the
            // waiting text. Each of these overwrites the size text set by updateProgress.
            switch (fileIndexItem.mUploadStatus) {
                case 4:
                    tv.setText("传输失败");
                    break;
                case 5:
                    tv.setText("传输成功");
                    break;
                default:
                    tv.setText("等待传输");
                    break;
            }
        }

    }

    public void setItems(List<FileIndexItem> items) {
        // The clear menu item is enabled only for a non-empty list.
        if (mToolbar.getMenu() != null && mToolbar.getMenu().findItem(R.id.menu_wifisend_id) != null) {
            mToolbar.getMenu().findItem(R.id.menu_wifisend_id).setEnabled(items != null && items.size() > 0);
        }
        // For a null or empty list the empty view replaces the list, and an existing adapter is
        // still notified.
        if (items == null || items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The adapter is created and given items only on the first non-empty call. Later calls
            // only notify it, so changes must be made in the list it already holds.
            if (adapter == null) {
                adapter = new UploadListAdapter(getActivity(), mPresenter);
                adapter.setItems(items);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private View findItemView(FileIndexItem item) {
        if (recyclerView != null) {
            for (int ii = 0; ii < recyclerView.getChildCount(); ii++) {
                View view = recyclerView.getChildAt(ii);
                // Tags are compared by identity, so the caller must pass the same FileIndexItem
                // instance the adapter stored as the row tag. Only attached children are searched,
                // and null is returned when none match.
                if (view.getTag() == item) {
                    return view;
                }
            }
        }
        return null;
    }

    public void showSyncDialog(String msg) {
        String title = getResources().getString(R.string.ask_tital);
        // Requires the host activity to be an ActivityBase. The dialog appears only when that
        // activity has an alert controller.
        AlertDialogController alertController = ((ActivityBase) getActivity()).getAlertDialogController();
        if (alertController != null) {
            alertController.showDialog(getActivity(), msg, title, R.array.shelf_sync_tip, false);
            alertController.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int type, Object obj) {
                    // Footer event 11 asks the presenter to close; other events are ignored.
                    if (type == 11) {
                        mPresenter.requestClose();
                    }
                }
            });
        }
    }

    private void showClearDialog() {
        APP.showDialog(getResources().getString(R.string.wifi_client_upload_clear_title),
                getResources().getString(R.string.wifi_client_upload_clear_content),
                R.array.alert_btn_d, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int key, Object msg) {
                        // Footer key 11 cancels sending through the presenter; other keys do
                        // nothing here.
                        if (key == 11) {
                            mPresenter.cancelSending();
                        }
                    }
                }, null);
    }

}
