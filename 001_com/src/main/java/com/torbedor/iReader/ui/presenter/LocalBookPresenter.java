/*
 * Backs the local book file browser, which runs in one of two modes fixed at creation by the
 * IS_FROM_WIFISENDBOOK argument. In plain mode it scans for document types straight away and keeps
 * its own sort preference. In wifi-send mode it starts the WifiTransferManager server at
 * WIFI_SERVER_URL, fetches the book list and the supported types, scans only for those types, and
 * registers WifiSendReceiver, which maps progress, data-change, failure, server-exit and close
 * broadcasts to fragment calls. Sending, uploading and the send list all go through the shared
 * WifiTransferManager, which is released together with the receiver in onDestroy. Search, upload
 * and send-list actions log analytics events before they act.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;

import app.browser.ExtensionFilter;
import app.wifi.transfer.WifiTransferManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalBookPresenter extends FragmentPresenter<LocalBookFragment> {

    /**
     * Read once in onCreate; it decides which branch every lifecycle method below takes.
     */
    private boolean fromWifi;
    /**
     * Set by the server-exit broadcast, after which later send-failure tips are suppressed.
     */
    private boolean serverExited;
    private String wifiServerUrl;
    /**
     * ACTION_CLOSE reads this flag to choose between an animated finish and a finish without
     * animation.
     */
    private boolean resumed; // Activity是否是Resume状态
    /**
     * Set only in wifi mode; uploadFiles and onDestroy use it as a wifi-mode object.
     */
    private WifiTransferManager wifiSendManager;
    private WifiSendReceiver sendReceiver;

    public LocalBookPresenter(LocalBookFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getView().getArguments();
        // With no arguments the presenter stays in plain mode.
        if (bundle != null) {
            fromWifi = bundle.getBoolean("IS_FROM_WIFISENDBOOK");
            wifiServerUrl = bundle.getString("WIFI_SERVER_URL");
        }

        if (fromWifi) {
            wifiSendManager = WifiTransferManager.getInstance();
            // The server is started before the book list is fetched; a successful fetch tells the
            // view its list changed.
            wifiSendManager.startServer(wifiServerUrl);
            wifiSendManager.fetchBookList(new ListRefreshCallback());
            Map<String, String> params = new ArrayMap<>();
            params.put("page_type", "directory");
            params.put("page_name", "\u6587\u4ef6\u76ee\u5f55");
            params.put("cli_res_type", "show");
            BEvent.showEvent(params, true, null);
            // 注册接受者
            sendReceiver = new WifiSendReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_WIFI_SENDING");
            filter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
            filter.addAction("ACTION_WIFI_SENDING_LAST_FAIL");
            filter.addAction("ACTION_WIFI_SERVER_EXIT");
            filter.addAction("ACTION_CLOSE");
            filter.addAction("ACTION_WIFI_SENDING_DUMPEPUB");
            // Registered with priority 0.
            filter.setPriority(0);
            // Unregistered in onDestroy, again only in wifi mode.
            ActionManager.registerBroadcastReceiver(sendReceiver, filter);
        }
    }

    @Override
    public void onViewCreated(View container, Bundle savedInstanceState) {
        super.onViewCreated(container, savedInstanceState);
        // Wifi mode waits until UploadCallback has the server's supported types before it starts
        // the scan.
        if (fromWifi) {
            wifiSendManager.fetchSupportTypes(new UploadCallback());
        } else {
            mView.startScan(ExtensionFilter.documentTypes);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    public void sendCloseBroadcast() {
        // ACTION_CLOSE is also in this presenter's own filter, so in wifi mode this screen closes
        // too.
        ActionManager.sendBroadcast(new Intent("ACTION_CLOSE"));
    }

    public boolean isFromWifi() {
        return fromWifi;
    }


    /**
     * Ignored in plain mode; the books are queued first, and the server marking then refreshes the
     * list.
     */
    public void sendFiles(List<FileIndexItem> indexItems) {
        if (fromWifi) {
            // 加入发送队列
            wifiSendManager.setLocalBooks(indexItems);
            wifiSendManager.markItemsInServer(new ListRefreshCallback());
        }
    }

    /**
     * Expects wifi mode, since wifiSendManager is set only then; the analytics event is logged
     * only for zip uploads.
     */
    public void uploadFiles(ArrayList<FileIndexItem> indexItems, boolean isZip) {
        if (isZip) {
            Map<String, String> params = new ArrayMap<>();
            params.put("page_type", "directory");
            params.put("page_name", "\u6587\u4ef6\u76ee\u5f55");
            params.put("cli_res_type", "upload");
            BEvent.clickEvent(params, true, null);
        }
        wifiSendManager.uploadSelected(indexItems, isZip);
    }

    public void searchBooks(String keyWord) {
        Map<String, String> event = new ArrayMap<>();
        event.put("pos", "loadbk");
        BEvent.event("search", event, false);
        Bundle bundle = new Bundle();
        bundle.putString("keyWord", keyWord);
        // The keyword goes to the search plugin in a Bundle under "keyWord".
        PluginFactory.launchSearchPlugin(getView().getActivity(),bundle,3);
    }

    public void openSendList() {
        Map<String, String> params = new ArrayMap<>();
        params.put("page_type", "directory");
        params.put("page_name", "\u6587\u4ef6\u76ee\u5f55");
        params.put("cli_res_type", "upload_list");
        BEvent.clickEvent(params, true, null);
        // The send list is opened through PageRouter by the simple class name of
        // WifiSendlistFragment.
        PageRouter.startPage(getView().getActivity(), PageRouter.pageUrl(WifiSendlistFragment.class.getSimpleName()) , null);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fromWifi) {
            ActionManager.unregisterBroadcastReceiver(sendReceiver);
            // The manager is released after the receiver is removed, so no broadcasts arrive for
            // this presenter after that.
            wifiSendManager.release();
        }
    }

    /**
     * Each mode has its own stored key; the argument is the default returned when nothing is
     * stored.
     */
    public int getSortType(int sortType) {
        return fromWifi ? SPHelper.getInstance().getInt("fileSortTypeIndexWifi", sortType) :
                SPHelper.getInstance().getInt("fileSortTypeIndex", sortType);
    }

    public void setSortType(int sortType) {
        if (fromWifi) {
            SPHelper.getInstance().setInt("fileSortTypeIndexWifi", sortType);
        } else {
            SPHelper.getInstance().setInt("fileSortTypeIndex", sortType);
        }
    }

    private class WifiSendReceiver extends ActionObservable.ActionReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped while no view is attached, since every branch calls into the
            // view.
            if (!isViewAttached()) {
                return;
            }

            switch (intent.getAction()) {
                case "ACTION_WIFI_SENDING": {
                    // Missing counts default to 0.
                    int current = intent.getIntExtra("current", 0);
                    int total = intent.getIntExtra("total", 0);
                    int errorCount = intent.getIntExtra("error", 0);
                    getView().showSendingProgress(current, total, errorCount);
                    break;
                }

                case "ACTION_WIFI_SENDING_DUMPEPUB": {
                    String title = getView().getResources().getString(
                            R.string.wifi_client_send_dump_epub);
                    // 提示转下载列表
                    Bundle bundle = intent.getExtras();
                    // Both serializable lists from the extras are handed as they are to the
                    // confirm dialog.
                    ArrayList mList = (ArrayList) bundle.getSerializable("list");
                    ArrayList dumpList = (ArrayList) bundle.getSerializable("dumpList");

                    getView().showWifiConfirm(title, mList, dumpList);
                    break;
                }

                case "ACTION_WIFI_SENDING_DATACHANGED": {
                    Bundle bundle = intent.getExtras();
                    // The broadcast's list is passed to the view as its new index list.
                    List mList = (List) bundle.getSerializable("list");
                    // 刷新列表
                    getView().onIndexListChanged(mList);
                    break;
                }

                case "ACTION_CLOSE":
                    if (resumed) {
                        getView().finish();
                    } else {
                        getView().finishWithoutAnimation();
                    }
                    break;

                case "ACTION_WIFI_SENDING_LAST_FAIL": {
                    // Once the server has exited, only the exit tip is shown and later failure
                    // messages are not.
                    if (!serverExited) {
                        String m = intent.getExtras().getString("msg");
                        getView().showSyncTip(m);
                    }
                    break;
                }

                case "ACTION_WIFI_SERVER_EXIT": {
                    serverExited = true;
                    Resources resource = getView().getResources();
                    String tipInfo = resource.getString(R.string.wifi_client_server_exit);
                    getView().showSyncTip(tipInfo);
                    break;
                }

                default:
                    break;
            }
        }
    }


    /**
     * 刷新列表
     */
    private class ListRefreshCallback implements WifiTransferManager.ResultListener<Void> {
        @Override
        public void onSuccess(Void data) {
            if (isViewAttached()) {
                // Passes null rather than a list; the view gets no data from this callback, only
                // the change notice.
                getView().onIndexListChanged((List) null);
            }
        }

        @Override
        public void onError(int statusCode, String errorMsg) {

        }
    }


    /**
     * 拉取上传支持的类型
     */
    private class UploadCallback implements WifiTransferManager.ResultListener<List<String>> {
        @Override
        public void onSuccess(List<String> data) {
            if (isViewAttached()) {
                // The list is copied into an array because startScan takes String[].
                String[] types = new String[data.size()];
                for (int i = 0; i < data.size(); i++) {
                    types[i] = data.get(i);
                }
                getView().startScan(types);
            }
        }

        @Override
        public void onError(int statusCode, String errorMsg) {
            if (isViewAttached()) {
                Resources resource = getView().getResources();
                // A failed type fetch shows the upload-failure tip, and no scan is started.
                String tipInfo = resource.getString(R.string.wifi_client_upload_fail_content);
                getView().showSyncTip(tipInfo);
            }
        }
    }
}
