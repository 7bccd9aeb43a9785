/*
 * Feeds the upload-list fragment with the state of outgoing Wi-Fi transfers. onCreate takes the
 * WifiTransferManager singleton, logs a page-show event and registers a receiver for progress,
 * status, list changes, failures, server exit and close; onViewCreated fills the list from the
 * manager's selected items, and onDestroy unregisters. The receiver passes each item or list from
 * the broadcast extras to the view. After the server exits, later failure broadcasts no longer
 * open a dialog. requestClose broadcasts ACTION_CLOSE, which this receiver turns into finishing
 * the view.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;

import java.util.List;

import app.wifi.transfer.WifiTransferManager;

public class WifiSendlistPresenter extends FragmentPresenter<WifiSendlistFragment> {

    private WifiTransferManager sendManager;
    /**
     * Set when the server exits and never reset, so the server-exit dialog is not followed by
     * failure dialogs.
     */
    private boolean serverExited;
    private ActionObservable.ActionReceiver receiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while no view is attached are dropped.
            if (!isViewAttached()) {
                return;
            }
            switch (intent.getAction()) {
                case "ACTION_WIFI_SENDING_PROGRESS":
                    // Progress and status extras carry one serialized FileIndexItem under "item";
                    // data changes carry the whole list under "list".
                    getView().updateProgress((FileIndexItem) intent.getExtras().getSerializable("item"));
                    break;
                case "ACTION_WIFI_SENDING_STATUS":
                    getView().updateStatus((FileIndexItem) intent.getExtras().getSerializable("item"));
                    break;
                case "ACTION_WIFI_SENDING_DATACHANGED":
                    getView().setItems((List<FileIndexItem>) intent.getExtras().getSerializable("list"));
                    break;
                case "ACTION_WIFI_SENDING_LAST_FAIL":
                    // Suppresses the failure dialog once the server-exit dialog has been shown.
                    if (!serverExited) {
                        getView().showSyncDialog(intent.getExtras().getString("msg"));
                    }
                    break;
                case "ACTION_WIFI_SERVER_EXIT":
                    String msg = getView().getResources().getString(R.string.wifi_client_server_exit);
                    getView().showSyncDialog(msg);
                    serverExited = true;
                    break;
                case "ACTION_CLOSE":
                    // Reached through requestClose, which broadcasts this action to the same
                    // receiver.
                    getView().finish();
                    break;
            }
        }
    };

    public WifiSendlistPresenter(WifiSendlistFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared singleton, so selections and removals made here act on shared transfer state.
        sendManager = WifiTransferManager.getInstance();

        ArrayMap<String, String> paramsMap = new ArrayMap<>();
        // The same page fields as in deleteItem; only cli_res_type tells show apart from delete.
        paramsMap.put("page_type", "upload_list");
        paramsMap.put("page_name", "上传列表");
        paramsMap.put("cli_res_type", "show");
        BEvent.showEvent(paramsMap, true, null);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_WIFI_SENDING_PROGRESS");
        filter.addAction("ACTION_WIFI_SENDING_STATUS");
        filter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
        filter.addAction("ACTION_WIFI_SENDING_LAST_FAIL");
        filter.addAction("ACTION_WIFI_SERVER_EXIT");
        filter.addAction("ACTION_CLOSE");
        filter.setPriority(1);
        ActionManager.registerBroadcastReceiver(receiver, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first items come straight from the manager; later changes arrive as
        // ACTION_WIFI_SENDING_DATACHANGED broadcasts.
        getView().setItems(sendManager.getSelectedItems());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate, so the receiver lives only as long as the
        // presenter.
        ActionManager.unregisterBroadcastReceiver(receiver);
    }

    public void requestClose() {
        // Closing goes through a broadcast rather than calling finish directly, so every receiver
        // registered for ACTION_CLOSE reacts.
        ActionManager.sendBroadcast(new Intent("ACTION_CLOSE"));
    }

    public void cancelSending() {
        // Clears the manager's selection; this method does not update the view itself.
        sendManager.clearSelection();
    }

    public void deleteItem(FileIndexItem item) {
        ArrayMap<String, String> paramsMap = new ArrayMap<>();
        paramsMap.put("page_type", "upload_list");
        paramsMap.put("page_name", "上传列表");
        paramsMap.put("cli_res_type", "delete");
        // The delete click is logged before the item is removed from the manager.
        BEvent.clickEvent(paramsMap, true, null);

        sendManager.removeItem(item);
    }
}
