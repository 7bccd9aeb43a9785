/*
 * Presents the cloud library screen: on view creation it starts album, book, reserve and notebook
 * syncs through one CloudSyncManager, and later reloads or searches a tab only after that tab's
 * sync reports done. Each load or search takes a request id by pre-incrementing a counter on the
 * view, and the callback hands that id back to the view with its result. Callbacks hold the
 * presenter weakly and drop results once the presenter or its view is gone. currentKeyword is
 * shared static state: searchCloud sets it and loadTabData clears it, and onDestroy releases the
 * manager.
 */
package com.torbedor.iReader.ui.presenter;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import cloudsync.CloudSyncManager;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.EvtaRen;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudItem;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;

import java.lang.ref.WeakReference;
import java.util.List;

public class CloudPresenter extends FragmentPresenter<CloudFragment> {

    /**
     * Volatile so a keyword written on one thread is seen by reads on any other thread.
     */
    public volatile static String currentKeyword;

    private CloudSyncManager cloudLoader;

    public CloudPresenter(CloudFragment view) {
        super(view);
        cloudLoader = new CloudSyncManager();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadAlbums();
        loadBooks();
        // cancelLoad starts the reserve sync, so all four syncs begin here.
        cancelLoad();
        loadNotebooks();
    }

    public void openClubPlayer(int type, int resourceId) {
        Bundle bundle = new Bundle();
        bundle.putInt("reqType", type);
        bundle.putInt("albumId", resourceId);
        bundle.putBoolean("isPlay", false);
        // Opens the player for the given type and album ID with isPlay false; unlike the other
        // open methods it does not check the view or activity for null.
        PluginRely.startActivityOrFragment(mView.getActivity(), "page://main/ClubPlayerActivity", bundle);
    }

    public void openClubDetail(int resourceId, String title, int reqType) {
        if (resourceId <= 0) return;
        StringBuilder sb = new StringBuilder();
        sb.append("plugin://").append("pluginwebdiff_bookstore").append("/").append("BookStoreFragment");
        sb.append("?");
        sb.append("id=").append(resourceId)
                .append("&")
                .append("name=").append(title)
                .append("&")
                .append("key=ch_readClub_detail")
                .append("&")
                .append("reqType=").append(reqType);
        String url = sb.toString();
        if (getView() != null && getView().getActivity() != null)
            PluginRely.startActivityOrFragment(getView().getActivity(), PluginRely.appendURLParam(url), null);
    }

    public void openBookDetail(int resourceId) {
        // Negative IDs are ignored but 0 is allowed; resource 100 gives a URL ending in
        // "book.php?key=17B100".
        if (resourceId < 0) {
            return;
        }
        String url = URL.URL_BASE_PHP + "/zybook3/u/p/book.php?key=17B" + resourceId;
        if (getView() != null && getView().getActivity() != null) {
            PluginRely.startActivityOrFragment(getView().getActivity(), PluginRely.appendURLParam(url), null);
        }
    }

    public void loadAlbums() {
        AlbumCallback loadCallback = new AlbumCallback(this);
        // Each load tags its callback with a fresh id from a counter on the view, here pageOneSel.
        loadCallback.requestId = ++getView().pageOneSel;
        cloudLoader.syncAlbums(this, loadCallback,false);
    }

    public void loadBooks() {
        BookCallback loadCallback = new BookCallback(this);
        loadCallback.requestId = ++getView().reserveTabIndex;
        cloudLoader.syncBooks(this, loadCallback);
    }
    
    public void cancelLoad() {
		cloudLoader.syncReserve(this);
	}
    
    public void loadNotebooks() {
        NotebookCallback loadCallback = new NotebookCallback(this);
        loadCallback.requestId = ++getView().bookTabIndex;
        cloudLoader.syncNotebooks(this, loadCallback,false);
    }

    /**
     * 加载云资源列表
     *
     * @param tabIndex 所在tab的下标
     * @param listType 列表分类
     */
    public void loadTabData(final int tabIndex, final int listType) {
        if (getView() == null) return;
        currentKeyword = "";
        boolean sycnDone = true;
        // Tabs 0, 2 and 3 wait for their own sync to finish; any other tab index is never blocked
        // here.
        switch (tabIndex) {
            case 0:
                sycnDone = cloudLoader.isBookSyncDone();
                break;
            case 2:
                sycnDone = cloudLoader.isReserveSyncDone();
                break;
            case 3:
                sycnDone = cloudLoader.isNotebookSyncDone();
                break;
            default:
                break;
        }
        if (!sycnDone) return;

        getView().scrollListToTop(tabIndex);
        // The load is posted to the view's handler, so it runs on a later pass of that handler's
        // loop, after scrollListToTop has returned.
        getView().getHandler().post(new Runnable() {
            @Override
            public void run() {
                mView.showLoading(tabIndex);
                // Tab 1 and other indexes only show the loading state; no data is requested for
                // them.
                switch (tabIndex) {
                    //书籍
                    case 0:
                        BookCallback bookCallback = new BookCallback(CloudPresenter.this);
                        bookCallback.requestId = ++getView().reserveTabIndex;
                        cloudLoader.loadBooks(listType, bookCallback);
                        break;
                    //预约
                    case 2:
                        // The reserve tab is filled from the manager's reserve list for listType
                        // through a second post, together with whether reserve sync is done.
                        getView().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                getView().setLoadingState(cloudLoader.getReserve(listType), cloudLoader.isReserveSyncDone());
                            }
                        });
                        break;
                    //书摘
                    case 3:
                        NotebookCallback nCallback = new NotebookCallback(CloudPresenter.this);
                        nCallback.requestId = ++getView().bookTabIndex;
                        cloudLoader.loadNotebooks(listType, nCallback);
                        break;
                    default:
                        break;
                }
            }

        });
    }

    public void launchSearch(String keyWord) {
        Bundle data = new Bundle();
        data.putString("keyWord", keyWord);
        PluginFactory.launchSearchPlugin(getView().getActivity(), data, 3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cloudLoader.release();
    }

    //云上各类搜索。不包括本地
    public void searchCloud(final String keyWord) {
        // The keyword is stored before the view check, so it is kept even when no view exists and
        // no search runs.
        currentKeyword = keyWord;
        if (getView() == null) return;
        // Each tab is searched only when its sync is done; the rest keep their current content.
        if (cloudLoader.isBookSyncDone()) {
            getView().showLoading(0);
            int reqId = ++getView().reserveTabIndex;
            cloudLoader.searchBooks(keyWord, this, reqId, getView().getFilterType());
        }
        cloudLoader.isAlbumSyncDone();
        if (cloudLoader.isReserveSyncDone()) {
            getView().showLoading(2);
            int reqId = ++getView().notebookTabIndex;
            cloudLoader.searchReserve(keyWord, this, reqId, getView().getShelfStatusFilter());
        }
        if (cloudLoader.isNotebookSyncDone()) {
            getView().showLoading(3);
            int reqId = ++getView().bookTabIndex;
            cloudLoader.searchNotebooks(keyWord, this, reqId, getView().getNotebookSortOrder());
        }
    }

    public void openCloudItem(CloudItem item) {
        // EvtaRen items get a voice asset check; every other item type gets a general asset check.
        if (item instanceof EvtaRen) {
            cloudLoader.checkVoiceAsset(this, (EvtaRen) item);
        } else {
            cloudLoader.checkAssetExists(this, item);
        }
    }

    //移除预约
    public void removeReserveBook(CloudReserveBean.ReserveInfo book) {
        cloudLoader.removeReserveBook(book);
    }

    //同步删除书摘cloudLoader中的localInfo
    public void syncNotebook(CloudNotebookBean bean) {
        cloudLoader.removeNotebook(bean);
    }

    /**
     * Delivers album results to the view with success true, or a null list with success false on
     * error, tagged with requestId.
     */
    private static class AlbumCallback implements CloudSyncManager.AlbumCallback {

        private WeakReference<CloudPresenter> presenterRef;
        public int requestId;

        public AlbumCallback(CloudPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onSuccess(List<EvtaRen> list) {
            // The weak reference lets a late result arrive without keeping the presenter alive;
            // results for a collected presenter or a missing view are dropped.
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) return;
            presenterRef.get().getView().showAlbums(list, true, requestId);
        }

        @Override
        public void onError() {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) return;
            presenterRef.get().getView().showAlbums((List) null, false, requestId);
        }
    }

    private static class BookCallback implements CloudSyncManager.BookCallback {

        private WeakReference<CloudPresenter> presenterRef;
        public int requestId;

        public BookCallback(CloudPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        /**
         * A cursor result passes the cursor plus filter keys; a list result passes a null cursor
         * with the list as the second argument.
         */
        @Override
        public void onCursorResult(Cursor cursor, List<String> filterKeys) {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) return;
            presenterRef.get().getView().showBooks(cursor, filterKeys, true, requestId);
        }

        @Override
        public void onSuccess(List<CloudBook> list) {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) return;
            presenterRef.get().getView().showBooks(null, list, true, requestId);
        }

        @Override
        public void onError() {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) return;
            presenterRef.get().getView().showBooks(null, null, false, requestId);
        }
    }

    private static class NotebookCallback implements CloudSyncManager.NotebookCallback {

        private WeakReference<CloudPresenter> presenterRef;
        public int requestId;

        NotebookCallback(CloudPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        /**
         * merge is passed through to the view unchanged; the error path passes merge as false.
         */
        @Override
        public void onSuccess(List<CloudNotebookBean> list, boolean merge) {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) return;
            presenterRef.get().getView().showNotebooks(list, true, merge, requestId);
        }

        @Override
        public void onError() {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) return;
            presenterRef.get().getView().showNotebooks(null, false, false, requestId);
        }
    }
}
