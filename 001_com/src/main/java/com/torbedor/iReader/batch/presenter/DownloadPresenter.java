/*
 * Drives the download management screen, which shows books already downloaded and tasks still
 * downloading. onCreate picks a cartoon or voice pair of models from the request type, which comes
 * from the arguments or, when that is 0, from the url query. Each model reports through its own
 * listener, and the listener updates the fragment only while it is attached. Lifecycle calls drive
 * the downloading model and reload both lists on every resume, while saved state keeps the
 * downloaded list and its storage text across recreation. Cartoon download results arrive as
 * messages in handleMessage, are throttled in onDownloadResult and reach refreshItemUi, which
 * updates one row and the pause-all state on the UI thread. Deletes go through a confirmation
 * dialog or a background delete thread, and their outcome ends in a list reload.
 */
package com.torbedor.iReader.batch.presenter;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.batch.adapter.DownloadManagePanel;
import com.torbedor.iReader.batch.model.CartoonDownloadedModel;
import com.torbedor.iReader.batch.model.CartoonDownloadingModel;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadedModel;
import com.torbedor.iReader.batch.model.DownloadingModel;
import com.torbedor.iReader.batch.model.VoiceDownloadedModel;
import com.torbedor.iReader.batch.model.VoiceDownloadingModel;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.batch.ui.DownloadFragment;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.PaintDeleteThread;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.fee.ChargeOrder;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;
import java.util.List;

import cartoon.track.DownloadStats;

public class DownloadPresenter<T extends DownloadData> extends FragmentPresenter<DownloadFragment> {

    public static final String TAG = "b";
    private int requestType;
    private String title;
    private DownloadedModel downloadedModel;
    private DownloadingModel downloadingModel;

    /**
     * Storage text from the last non-empty downloaded list. It is saved under "storagespace" and
     * shown again with the restored list.
     */
    private String storageSpace;
    /**
     * Window in milliseconds within which repeated in-progress results are dropped by
     * onDownloadResult.
     */
    private static final int MIN_INTERVAL_MS = 1000;
    /**
     * Kept so the progress dialog's cancel can stop the running delete thread.
     */
    private PaintDeleteThread downloadTask;
    /**
     * When true, openDetail does not open the detail screen.
     */
    private boolean muted;
    public void setMuted( boolean isMuted){
        muted = isMuted ;
    }

    /**
     * Reports loads and deletes of the downloaded list. storageSpace changes only for a non-empty
     * list, so an empty result keeps the previous text.
     */
    private DownloadedModel.IDownloadListener downloadedListener = new DownloadedModel.IDownloadListener<T>() {

        @Override
        public void onLoadBookList(List<T> listData, String spacesStr) {
            if (!isViewAttached()) {
                return;
            }
            if (!listData.isEmpty()) {
                storageSpace = spacesStr;
                getView().showBookList(listData, spacesStr);
            } else {
                getView().showEmptyBookList();
            }
        }

        @Override
        public void onLoadBookListFailed(Exception e) {
            if (!isViewAttached()) {
                return;
            }
            LOG.D(TAG, "onLoadBookListFailed " + e.getMessage());
        }

        @Override
        public void deleteSuccessful() {
            if (!isViewAttached()) {
                return;
            }
            // A successful delete reloads the book list before hiding the progress that the
            // confirm dialogs and message 201 showed.
            downloadedModel.loadBookList();
            getView().showDeleteProgress(false);
        }

        @Override
        public void deleteFailed() {
            if (!isViewAttached()) {
                return;
            }
            getView().showDeleteProgress(false);
        }
    };

    /**
     * Reports the downloading list. After each load the pause-all control is synced with whether
     * any task is still running.
     */
    private DownloadingModel.IDownloadingListener downloadingListener = new DownloadingModel.IDownloadingListener<T>() {
        @Override
        public void onLoadDownloadingList(List<T> downloadingList, int numberOfTasks) {
            if (!isViewAttached()) {
                return;
            }
            LOG.D(TAG, "onLoadDownloadingList " + downloadingList.size());
            if (!downloadingList.isEmpty()) {
                getView().showDownloadingList(downloadingList);
            } else {
                getView().showEmptyDownloadingList();
            }
            getView().setAllPaused(downloadingModel.isNoRunningTasks());
        }

        @Override
        public void onLoadIngListFailed() {
            if (!isViewAttached()) {
                return;
            }
            LOG.D(TAG, "onLoadIngListFailed ");
        }

        @Override
        public void updateItem(int position, int status, int bookId) {
            onItemUpdated(position, status, bookId);
        }

        @Override
        public void onAllFilesDeleted() {
            updateEmptyView();
        }
    };


    public DownloadPresenter(DownloadFragment view) {
        super(view);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Title falls back to the url's name only when empty, and reqType falls back to the url's
        // reqType only when the argument was 0. A non-numeric query value throws
        // NumberFormatException.
        if (getView() != null && getView().getArguments() != null) {
            requestType = getView().getArguments().getInt("reqType");
            title = getView().getArguments().getString("title");
            String url = getView().getArguments().getString("url");
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (TextUtils.isEmpty(title)) {
                    title = uri.getQueryParameter("name");
                }
                if (requestType == 0) {
                    String queryReqType = uri.getQueryParameter("reqType");
                    if (!StringUtil.isEmpty(queryReqType)) {
                        requestType = Integer.parseInt(queryReqType);
                    }
                }
            }
        }

        // 28: cartoon
        if (28 == requestType) {
            // Both models are chosen together, so the downloaded and downloading lists always come
            // from the same media kind.
            downloadedModel = new CartoonDownloadedModel(downloadedListener);
            downloadingModel = new CartoonDownloadingModel(downloadingListener);
        }
        else {
            downloadedModel = new VoiceDownloadedModel(downloadedListener);
            downloadingModel = new VoiceDownloadingModel(downloadingListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a recreated fragment restores here: the saved list shows at once and loadBookList
        // then refreshes it. A fresh start relies on the reload in onResume.
        if (savedInstanceState != null) {
            storageSpace = savedInstanceState.getString("storagespace");
            List<T> list = downloadedModel.restoreData(savedInstanceState);
            if (list != null && !list.isEmpty()) {
                getView().showBookList(list, storageSpace);
            } else {
                getView().showEmptyBookList();
            }
            downloadedModel.loadBookList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model saves its own list, and storageSpace goes beside it under the key read back in
        // onActivityCreated.
        downloadedModel.onSaveInstanceState(outState);
        outState.putString("storagespace", storageSpace);
    }

    @Override
    public void onResume() {
        super.onResume();
        downloadingModel.onResume();
        // Both lists reload on every resume, so changes made while the screen was away show up
        // when it returns.
        reloadDownloads();
    }

    @Override
    public void onPause() {
        super.onPause();
        downloadingModel.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        downloadingModel.onDestroy();
    }

    private void reloadDownloads() {
        downloadedModel.loadBookList();
        downloadingModel.loadDownloadingList();
    }

    /**
     * Batch mode skips the stat. The detail fragment gets id, reqType and title, the keys
     * DownloadDetailPresenter.onCreate reads, and it starts only when attached and not muted.
     */
    public void openDetail(String bookId, String title, int requestType,boolean isBatch) {
        if(!isBatch){
            DownloadStats.clickAlbumDownload(requestType, bookId, title);
        }
        DownloadDetailFragment downloadDetailFragment = new DownloadDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", bookId);
        bundle.putInt("reqType", requestType);
        bundle.putString("title", title);
        downloadDetailFragment.setArguments(bundle);
        if (!isViewAttached()) {
            return;
        }
        if (!muted){
            getView().getCoverFragmentManager().startFragment(downloadDetailFragment);
        }
    }

    private void onItemUpdated(int position, int status, int bookId){
        refreshItemUi(String.valueOf(position),status,bookId,false);
    }

    /**
     * The UI work runs in a Runnable on the UI thread and checks attachment again, since the
     * fragment can detach before it runs. The row is updated first, then the status decides the
     * rest: -1, 0 and 2 set pause-all only when nothing runs; -2 and 3 clear it; 1 clears it only
     * for cartoons; 4 also checks for an empty queue and reloads the downloaded list.
     */
    private void refreshItemUi(final String bookId, final int itemId , final int status , final boolean isCartoon) {
        if (!isViewAttached()) {
            return;
        }
        getView().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                getView().updateItem(bookId,itemId,status,0);
                switch (status){
                    case 4:
                        if (downloadingModel.isNoRunningTasks()) {
                            getView().setAllPaused(true);
                        }
                        // With no unfinished task left, the downloading list shows its empty view.
                        // For cartoons, the empty task list is also written to file.
                        if (downloadingModel.getNoneFinishTaskCount() == 0) {
                            getView().showEmptyDownloadingList();
                            if (downloadingModel instanceof CartoonDownloadingModel) {
                                ((CartoonDownloadingModel) downloadingModel).saveEmptyTaskListToFile();
                            }
                        }
                        // Voice reloads by book, item and request type. Cartoon first updates the
                        // book's time stamp, then reloads that book and item.
                        if (!isCartoon){
                            ((VoiceDownloadedModel)downloadedModel).loadBookList(bookId ,itemId ,requestType);
                        }else {
                            ((CartoonDownloadedModel)downloadedModel).updateTimeStamp(bookId);
                            ((CartoonDownloadedModel)downloadedModel).loadBookList(bookId ,itemId);
                        }
                        break;
                    case -1:
                    case 0:
                    case 2:
                        if (downloadingModel.isNoRunningTasks()) {
                            getView().setAllPaused(true);
                        }
                        break;

                    case -2:
                        getView().setAllPaused(false);
                        break;
                    case 3:
                        getView().setAllPaused(false);
                        break;
                    case 1:
                        if (isCartoon){
                            getView().setAllPaused(false);
                        }
                        break;
                }

            }});
    }

    public DownloadManagePanel getAdapter(){
        return getView().getAdapter();
    }

    private void updateEmptyView() {
        if (!isViewAttached()) {
            return;
        }
        getView().showEmptyDownloadingList();
    }

    /**
     * Each status maps to one action: -2, 1 and 3 stop the task; -1, 0 and 2 restart it; 8 loads
     * the fee. Any other status, and a null item, do nothing.
     */
    public void applyItemAction(DownloadData item) {
        if (item == null) {
            return;
        }
        int status = item.downloadStatus;
        switch (status) {
            case -2:
            case 1:
            case 3:
                downloadingModel.stopDownload(item);
                break;
            case -1:
            case 0:
            case 2:
                downloadingModel.restartDownload(item);
                break;
            case 8:
                downloadingModel.loadFee(item);
        }

    }

    public void clearItemDownload(DownloadData item) {
        downloadingModel.onClearDownload(item);
        // Emptiness is checked on the manager of the matching media kind. For voice this is the
        // batch manager's unfinished count; for cartoon it is the task list, where null counts as
        // empty.
        if (downloadingModel instanceof VoiceDownloadingModel) {
            if (BatchDownloaderManager.instance().getNoneFinishTaskCount() == 0) {
                updateEmptyView();
            }
        } else if (downloadingModel instanceof CartoonDownloadingModel) {
            if (CartoonDownloadManager.getInstance().getAllTasks() == null || CartoonDownloadManager.getInstance().getAllTasks().isEmpty()){
                updateEmptyView();
            }
        }
    }

    public void clearRunningTasks() {
        // Uses the same empty check as clearItemDownload, after every running task is cleared.
        downloadingModel.clearAllRunningTasks();
        if (downloadingModel instanceof VoiceDownloadingModel) {
            if (BatchDownloaderManager.instance().getNoneFinishTaskCount() == 0) {
                updateEmptyView();
            }
        } else if (downloadingModel instanceof CartoonDownloadingModel) {
            if (CartoonDownloadManager.getInstance().getAllTasks() == null || CartoonDownloadManager.getInstance().getAllTasks().isEmpty()){
                updateEmptyView();
            }
        }
    }

    public void setBatchMode(boolean isBatchMode) {
        if (!isViewAttached()) {
            return;
        }
        getView().setBatchMode(isBatchMode);
    }

    public void setCheckedCount(int count) {
        if (!isViewAttached()) {
            return;
        }
        getView().setCheckedCount(count);
    }

    public void confirmDeleteItem(final DownloadData item) {
        if (item == null) {
            return;
        }
        if (!isViewAttached()) {
            return;
        }
        // Only event type 11 starts the delete. Type 12 and any other type return without
        // deleting. The listener's deleteSuccessful or deleteFailed hides the progress shown here.
        APP.showDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.download_delete_items),
                R.array.alert_btn_delete, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int type, Object data) {
                        if (type == 12) {
                            return;
                        }
                        if (type != 11) {
                            return;
                        }
                        getView().showDeleteProgress(true);
                        downloadedModel.deleteBook(item);
                    }
                }, null);
    }


    public void confirmDeleteItems(final List<DownloadData> checkedItems) {
        if (checkedItems == null) {
            return;
        }
        if (!isViewAttached()) {
            return;
        }
        // The checked items are copied into a new list now, so the dialog deletes the selection as
        // it was when asked. If nothing is checked, no dialog appears.
        final List<DownloadData> items = new ArrayList<>();
        for (int i = 0; i < checkedItems.size(); i++) {
            DownloadData listItem = checkedItems.get(i);
            if (listItem.getCheckedStatus() == 1) { //选中
                items.add(listItem);
            }
        }
        if (items.isEmpty()) {
            return;
        }
        APP.showDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.download_delete_items),
                R.array.alert_btn_delete, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int type, Object data) {
                        if (type == 12) {
                            return;
                        }
                        // As in confirmDeleteItem, only type 11 deletes.
                        if (Boolean.valueOf(type == 11)) {
                            getView().showDeleteProgress(true);
                            downloadedModel.deleteBookList(items);
                        }
                    }
                }, null);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The codes handled here return true. Any other code goes to the superclass.
        boolean ret = false;
        switch (msg.what) {
            case 910003:
                CartoonDownloadResult ioExceptionResult = (CartoonDownloadResult) msg.obj;
                // The manager is updated before the row is refreshed from the same result.
                CartoonDownloadManager.getInstance().markPaintFinished(ioExceptionResult);
                onDownloadResult(ioExceptionResult);
                ret = true;
                break;
            case 910004:
                CartoonDownloadResult retryResult = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().retryPaint(retryResult);
                onDownloadResult(retryResult);
                ret = true;
                break;
            // Codes 910005, 910006 and 910007 run on into one branch that refreshes the row from
            // the message's result.
            case 910005:
                ret = true;
            case 910006:
                ret = true;
            case 910007:
                ret = true;
                onDownloadResult((CartoonDownloadResult) msg.obj);
                break;
            case 910026:
                ret = true;
                // Only the cartoon model acts on this code. It syncs pause-all, and when mobile
                // downloading is off, tasks exist and the network is neither -1 nor 3, it hands
                // confirmWifiThen a Runnable that starts the tasks.
                if (downloadingModel instanceof CartoonDownloadingModel) {
                    getView().setAllPaused(downloadingModel.isNoRunningTasks());
                    if(!CartoonDownloadManager.allowMobileDownload && CartoonDownloadManager.getInstance().getAllTasks().size() > 0) {
                        int cnetType = Device.getNetType();
                        // -1: no network, 3: wifi
                        if (cnetType != -1 && cnetType != 3) {
                            CartoonDownloadManager.getInstance().confirmWifiThen(new Runnable() {
                            @Override
                            public void run() {
                                CartoonDownloadManager.getInstance().startTasks();
                            }
                        });
                    }
                }
                }
                break;
            case 204:
                // The paint id comes as the message object, and the download id as arg1.
                String paintIDToDelete = ((String) msg.obj);
                int downloadIDToDelete = msg.arg1;
                CartoonDownloadManager.getInstance().deletePaint(paintIDToDelete, downloadIDToDelete);
                ret = true;
                break;
            case 201:
                // The list's delete progress is replaced by an app-wide progress dialog, whose
                // cancel stops downloadTask if one exists.
                if (isViewAttached() && getView() != null){
                    getView().showDeleteProgress(false);
                }
                APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressCancelListener() {
                    @Override
                    public void onCancel(Object obj) {
                        if (downloadTask != null) {
                            downloadTask.cancel();
                        }
                    }
                }, null);
                // The bundle carries the paint ids under "list" and the cartoon id under
                // "cartoonId". The thread is stored in downloadTask before it starts, so the
                // dialog's cancel can reach it.
                Bundle bundle = (Bundle) msg.obj;
                ArrayList<Integer> paintIDList = (ArrayList<Integer>) bundle.getSerializable("list");
                String downloadID = bundle.getString("cartoonId");
                downloadTask = new PaintDeleteThread(downloadID, paintIDList);
                downloadTask.start();
                ret = true;
                break;
            case 202:
                if (isViewAttached() && getView() != null){
                    getView().showDeleteProgress(false);
                }
                // Hides progress and reloads the downloaded list, guarding against a null model.
                if (downloadedModel != null){
                    downloadedModel.loadBookList();
                }
                ret = true;
                break;
            case 600: // a chapter's order answer: its order page
                ChargeOrder.openOrderPage(getView().getActivity());
                ret = true;
                break;
        }

        return ret || super.handleMessage(msg);
    }

    /**
     * Time of the last result passed on to refreshItemUi. It starts at 0, so the first result
     * always passes the interval check.
     */
    private long lastResultTime = 0;

    private void onDownloadResult(CartoonDownloadResult result) {
        if (result == null || result.mDOWNLOAD_INFO == null) {
            return;
        }
        // 如果两次下载结果之间间隔太短, 且是下载中, 直接忽略
        if (System.currentTimeMillis() - lastResultTime < MIN_INTERVAL_MS &&
                result.mDOWNLOAD_INFO.downloadStatus == 1) {
            return;
        }
        // Only results that pass update the time. For example, a status 1 result at 0 ms is shown
        // and a status 1 result at 400 ms is dropped. A result with any other status at 400 ms is
        // still shown and restarts the window.
        lastResultTime = System.currentTimeMillis();
        refreshItemUi(result.mCartoonId,result.mPaintId,result.mDOWNLOAD_INFO.downloadStatus,true);
    }

    public void pauseAll() {
        // Pause and start apply to all tasks through the downloading model, and the resulting
        // state changes come back through its listener.
        downloadingModel.onPauseAllTasks();
    }

    public void startAll() {
        downloadingModel.onStartAllTasks();
    }

    public int getRequestType() {
        return requestType;
    }
}
