/*
 * Drives a screen where the user picks chapters of one book to buy and download in bulk. onCreate
 * reads the book id, request type and list parameters from the fragment arguments, falling back to
 * the query of a "url" argument, and builds a download helper from them. loadData then fetches the
 * chapter list: through that helper for types 26 and 27, or through a CartoonPaintListThread for
 * type 28. Each result is wrapped in a DownloadDataManager, which holds the selection, ownership
 * and download state that every callback here reads and updates. Download-manager observers, a
 * local action receiver and a login broadcast receiver keep that state and the bubble count
 * current, usually by posting to the UI thread. onCreate must run before onActivityCreated,
 * because the helper and ids it sets are used there, and onActivityCreated sets mDownloadManager,
 * which loadData and onDestroy dereference.
 */
package com.torbedor.iReader.batch.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadDataManager;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.DownloadFragment;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonPaintListListener;
import com.torbedor.iReader.cartoon.CartoonPaintListThread;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.cartoon.download.CartoonChapterLoader;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonDownloadTask;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.core.download.logic.BaseDownloadHelper;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadHelperFactory;
import com.torbedor.iReader.core.download.logic.DownloadTask;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.core.fee.ChargeOrder;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import app.fee.callback.FeeActionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import cartoon.track.DownloadStats;

/**
 * T is the element type of the list held by mDataManager; the chapter-listener path fills it with
 * ChapterBean items and the type-28 path with CartoonPaint items.
 */
public class SelectionsPresenter<T extends DownloadData> extends FragmentPresenter<SelectionsFragment>
        implements Serializable {
    public static final String TAG = "SelectionsPresenter";

    /**
     * 书id
     */
    private int mBookId;
    /**
     * 书名
     */
    private String mBookName;
    /**
     * Starts empty rather than null; it is filled from the book-info response or restored state
     * and passed to recordAlbumPlay.
     */
    private String mAuthor = "";
    /**
     * 需求类型
     */
    private int mReqType;
    private int mLoadType;
    /**
     * 节目单
     */
    private String mProgramList;
    /**
     * Read from arguments, or from the url query while still 0.
     */
    private int mTotalCount;
    /**
     * Kept as a string; loadData parses it and passes -1 when it is empty.
     */
    private String mChannelTotalCount;

    /**
     * Chapter to preselect when the voice list arrives; 0 means none, because the listener only
     * matches when it is above 0.
     */
    public int mChapterId;
    /**
     * 当前漫画第一话
     */
    private int mStartCpId;
    /**
     * 当前漫画最后一话
     */
    private int mEndCpId;
    /**
     * Created in onCreate by DownloadHelperFactory from mReqType and mBookId; every use checks it
     * for null.
     */
    private BaseDownloadHelper mProcessor;
    /**
     * Null until a list is loaded or restored, and replaced on each load, so callbacks that arrive
     * earlier skip their update.
     */
    private DownloadDataManager mDataManager;

    /**
     * Assigned only in onActivityCreated; loadData, onDestroy and the bubble-count updates use it
     * without a null check.
     */
    private BatchDownloaderManager mDownloadManager;

    public int getBookId() {
        return mBookId;
    }

    public String getBookName() {
        return mBookName;
    }

    public int getReqType() {
        return mReqType;
    }

    /**
     * 监听登录消息
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only login broadcasts are handled, and only a successful login (isLogin true)
            // re-queries owned chapters so their marks update.
            if (intent == null || !intent.getAction().equals("action_login")) {
                return;
            }
            if (intent.getBooleanExtra("isLogin", false)) {
                queryAssetsList();
            }
        }
    };

    public SelectionsPresenter(SelectionsFragment view) {
        super(view);
    }

    /**
     * Arguments take priority, and the url query only fills values that are still 0 or empty.
     * Example: arguments carry reqType 0 and url "...?reqType=27&id=9", so mReqType becomes 27 and
     * mBookId becomes 9 if no int id was given. Integer.parseInt throws on non-numeric query
     * values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getView() != null && getView().getArguments() != null) {
            mBookName = getView().getArguments().getString("name");
            mReqType = getView().getArguments().getInt("reqType");
            mLoadType = getView().getArguments().getInt("type");
            mProgramList = getView().getArguments().getString("programList");
            mTotalCount = getView().getArguments().getInt("totalCount");
            mChannelTotalCount = getView().getArguments().getString("realCounts");
            mChapterId = getView().getArguments().getInt("chapterId");
            // For type 28 the id arrives as a String and is parsed; for other types it is read as
            // an int.
            if (28 == mReqType) {
                String cartoonId = getView().getArguments().getString("id");
                if (!StringUtil.isEmpty(cartoonId)) {
                    mBookId = Integer.parseInt(cartoonId);
                }
            } else {
                mBookId = getView().getArguments().getInt("id");
            }
            String url = getView().getArguments().getString("url");
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (mReqType == 0) {
                    String reqType = uri.getQueryParameter("reqType");
                    if (!TextUtils.isEmpty(reqType)) {
                        mReqType = Integer.parseInt(reqType);
                    }
                }
                if (mBookId == 0) {
                    String bookId = uri.getQueryParameter("id");
                    if (!TextUtils.isEmpty(bookId)) {
                        mBookId = Integer.parseInt(bookId);
                    }
                }
                if (mLoadType == 0) {
                    String loadType = uri.getQueryParameter("type");
                    if (!TextUtils.isEmpty(loadType)) {
                        mLoadType = Integer.parseInt(loadType);
                    }
                }
                if (mTotalCount == 0) {
                    String totalCount = uri.getQueryParameter("totalCount");
                    if (!TextUtils.isEmpty(totalCount)) {
                        mTotalCount = Integer.parseInt(totalCount);
                    }
                }
                if (mChapterId == 0) {
                    String chapterId = uri.getQueryParameter("chapterId");
                    if (!TextUtils.isEmpty(chapterId)) {
                        mChapterId = Integer.parseInt(chapterId);
                    }
                }
                if (TextUtils.isEmpty(mBookName)) {
                    mBookName = uri.getQueryParameter("name");
                }
                if (TextUtils.isEmpty(mProgramList)) {
                    mProgramList = uri.getQueryParameter("programList");
                }
                if (TextUtils.isEmpty(mChannelTotalCount)) {
                    mChannelTotalCount = uri.getQueryParameter("realCounts");
                }
            }
        }
        // Runs after all parsing so that the helper is built from the final type and id.
        mProcessor = DownloadHelperFactory.createHelper(mReqType, mBookId);
        // These four local actions are dispatched in mActionReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_batch_download_check");
        filter.addAction("action_batch_download_query_asset");
        filter.addAction("action_batch_download_add_bookshelf");
        filter.addAction("action_cartoon_check");
        ActionManager.registerBroadcastReceiver(mActionReceiver, filter);

        // Type 28 reports a separate page-show statistic from the other types.
        if (28 != mReqType) {
            DownloadStats.showBatchDownload(mReqType, mBookId);
        } else {
            DownloadStats.showBatchDownloadPage(mBookId);
        }
        // The login receiver is registered on the activity and removed in onDestroy under the same
        // null checks.
        if (getView() != null && getView().getActivity() != null) {
            getView().getActivity().registerReceiver(mReceiver, new IntentFilter("action_login"));
        }
    }

    /**
     * Observers are added before any load starts, so download events that occur during loading
     * still reach this presenter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDownloadManager = BatchDownloaderManager.instance();
        mDownloadManager.addDownloadObserver(mDownloadCallback);
        mDownloadManager.addTaskEnqueuObserver(mOperationListener);
        if (savedInstanceState != null) {
            // When the fragment is recreated, the list comes from the bundle and no network load
            // runs; a null or empty list shows the empty state, but the manager is still created
            // around it.
            List<T> data = (List<T>) savedInstanceState.getSerializable("data");
            mDataManager = new DownloadDataManager<>(data);
            if (isViewAttached()) {
                if (data == null || data.isEmpty()) {
                    getView().setLoadingState(false, true);
                } else {
                    getView().showSelections(data, 0);
                    getView().notifyAdaptersChanged();
                }
            }
            // The saved counters are written after the manager is built, so the selection totals
            // match those at save time.
            mDataManager.setSelectCount(savedInstanceState.getInt("SelectCount"));
            mDataManager.setNeedBuyCount(savedInstanceState.getInt("NeedBuyCount"));
            mDataManager.setSelectStorageSpace(savedInstanceState.getLong("SelectStorageSpace"));
            mAuthor = savedInstanceState.getString("author");
        } else {
            loadData();
        }
    }

    /**
     * The chapter list is stored under "data" as a Serializable ArrayList, together with the three
     * counters, which onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            return;
        }
        super.onSaveInstanceState(outState);
        outState.putString("author", mAuthor);
        if (mDataManager != null) {
            if (mDataManager.getChapterList() != null) {
                outState.putSerializable("data", (ArrayList<? extends Serializable>) mDataManager.getChapterList());
            }
            outState.putInt("SelectCount", mDataManager.getSelectCount());
            outState.putInt("NeedBuyCount", mDataManager.getNeedBuyCount());
            outState.putLong("SelectStorageSpace", mDataManager.getSelectStorageSpace());
        }
    }

    /**
     * Downloads may have progressed while paused, so statuses are re-read from the manager and
     * ownership is queried again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isViewAttached()) {
            return;
        }
        if (mProcessor != null) {
            mProcessor.resumeDownload();
        }
        if (28 == mReqType) {
            onRefreshRedPoint();
        }
        if (mDataManager != null) {
            mDataManager.updateDownloadStatusOnResume();
            getView().notifyAdaptersChanged();
        }
        queryAssetsList();
    }

    /**
     * Pauses the helper's work while the screen is not visible; onResume resumes it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mProcessor != null) {
            mProcessor.pauseDownload();
        }
    }

    /**
     * Undoes the registrations from onCreate and onActivityCreated. The local ActionManager
     * receiver is not removed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getView() != null && getView().getActivity() != null) {
            getView().getActivity().unregisterReceiver(mReceiver);
        }
        mDownloadManager.removeDownloadObserver(mDownloadCallback);
        mDownloadManager.removeTaskEnqueuObserver(mOperationListener);
    }

    /**
     * 加载数据
     */
    public void loadData() {
        // Shows the loading state; each result path later clears it or switches it to the empty
        // state.
        getView().setLoadingState(true, false);
        switch (mReqType) {
            // For 26 and 27, a non-empty program list selects loadChapters with the parsed real
            // count, and otherwise loadChapter runs; both report to mChapterListener. The bubble
            // count is then read synchronously from the download manager.
            case 26:
            case 27:
                if (!StringUtil.isEmpty(mProgramList)) {
                    if (mProcessor != null) {
                        mProcessor.loadChapters(HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType(),
                                StringUtil.isEmpty(mChannelTotalCount) ? -1 : Integer.parseInt(mChannelTotalCount),
                                mProgramList, mChapterListener);
                    }
                } else {
                    if (mProcessor != null) {
                        mProcessor.loadChapter(HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType(), mChapterListener);
                    }
                }
                int noneFinishTaskCount = mDownloadManager.getNoneFinishTaskCount();
                getView().updateBubbleCount(noneFinishTaskCount);

                break;

            // Type 28 loads the paint list on its own thread, with the book id as a string;
            // results arrive in mCartoonPaintListListener.
            case 28:
                CartoonPaintListThread.PaintListRequest req =
                        new CartoonPaintListThread.PaintListRequest(true, false, String.valueOf(mBookId));
                CartoonPaintListThread thread = new CartoonPaintListThread(req);
                thread.setListener(mCartoonPaintListListener);
                thread.start();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the thread pool. For each paint not already held by CartoonDownloadManager that has
     * a cached head-page url, it creates a task and enqueues the batch with argument 2. Null
     * paints or a null list give size 0, so nothing is enqueued.
     */
    private void onParser(final ParserPaints paints) {
        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                String paintId = String.valueOf(mBookId);
                List<CartoonPaint> list;

                if (paints == null) {
                    list = null;
                } else {
                    list = paints.getPaints();
                }
                int size = 0;
                if (list != null) {
                    size = list.size();
                }

                ArrayList<CartoonDownloadTask> tasks = new ArrayList<>();
                // The book's head cache is loaded before the loop because getPage reads from it.
                PaintHeadCache.getInstance().load(paintId);
                for (int i = 0; i < size; i++) {
                    CartoonPaint paint = list.get(i);
                    if (!CartoonDownloadManager.getInstance().hasPaint(paintId, paint.mPaintId)) {
                        String url = PaintHeadCache.getInstance().getPage(paintId, paint.mPaintId);
                        if (!TextUtils.isEmpty(url)) {
                            CartoonDownloadTask task = CartoonDownloadManager.getInstance()
                                    .createTask(paintId, paint.mPaintId, "", url);
                            tasks.add(task);
                        }
                    }
                }
                // addTasks is skipped when no paint qualified.
                if (tasks.size() > 0) {
                    CartoonDownloadManager.getInstance().addTasks(paintId, tasks, 2);
                }
            }
        });
    }

    /**
     * Asks the helper which chapters the user already owns. A CartoonChapterLoader first gets the
     * range from the first to the last chapter id, which stays 0 to 0 until onFinish sets it. Only
     * success changes state; cancel does nothing and failure only logs.
     */
    private void queryAssetsList() {
        if (mProcessor != null) {
            if (mProcessor instanceof CartoonChapterLoader) {
                ((CartoonChapterLoader) mProcessor).setRange(mStartCpId, mEndCpId);
            }
            mProcessor.loadAssetIds(new FeeActionListener() {
                @Override
                public void onActionCancel(Object integers) {
                    // The listener hands over a raw Object, which is cast to a list of chapter
                    // ids.
                    handleCancel((List) integers);
                }

                @Override
                public void onActionFailed(Object integers) {
                    handleFailure((List) integers);
                }

                @Override
                public void onActionSuccess(Object integers) {
                    handleSuccess((List) integers);
                }


                public void handleCancel(List<Integer> cpIds) {
                    if (!isViewAttached()) {
                        return;
                    }
                }

                public void handleSuccess(List<Integer> cpIds) {
                    if (!isViewAttached()) {
                        return;
                    }
                    // If the result arrives before any list exists it is dropped; each load calls
                    // queryAssetsList again once the manager is built.
                    if (mDataManager != null) {
                        mDataManager.updateAsset(cpIds);
                        getView().notifyAdaptersChanged();
                    }
                }

                public void handleFailure(List<Integer> cpIds) {
                    if (!isViewAttached()) {
                        return;
                    }
                    LOG.E(TAG, "onActionFailed ");
                }
            });
        }
    }

    /**
     * Reads the view's activity without an attach check, so it is called only while the view is
     * attached.
     */
    public String getTitle() {
        return getView().getActivity().getString(R.string.selections_title);
    }


    /**
     * Type 28 opens a fee page for the chosen chapters; every other type goes through the voice
     * flow.
     */
    public void clickBuyAndDownload() {
        if (28 == mReqType) {
            doCartoonBuyAndDownload();
        } else {
            doVoiceBuyAndDownload();
        }
    }


    /**
     * Only entries with checked status 1 count; mChapterListener sets 2 for chapters already
     * downloaded. Unowned chapter ids are collected for purchase, and owned ChapterBeans get
     * canDownload set. Example: chapters 5 (owned) and 6 (not owned) are checked, so bodyIds is
     * [6] and the fee path runs with the whole list; if both were owned, two DownloadTasks would
     * start directly.
     */
    private void doVoiceBuyAndDownload() {
        if (mDataManager == null) {
            return;
        }
        List<T> needDownloadList = mDataManager.getChapterList();
        if (needDownloadList == null) {
            return;
        }
        DownloadStats.clickBatchDownload(mReqType, mBookId);
        ArrayList<Integer> bodyIds = new ArrayList<>();
        for (T bean : needDownloadList) {
            if (bean.getCheckedStatus() != 1) {
                continue;
            }
            if (!bean.isAsset()) {
                bodyIds.add(bean.getChapterId());
            } else {
                if (bean instanceof ChapterBean) {
                    ((ChapterBean) bean).canDownload = true;
                }
            }
        }

        if (!bodyIds.isEmpty() && mProcessor != null) {
            mDownloadManager.multiFeeWithCheckNetwork(mProcessor, bodyIds, mDataManager.getChapterList());
        } else {
            // Direct path: one batch-flagged task for every checked chapter, named with this
            // book's id, name and type.
            List<DownloadTask> tasks = new ArrayList();
            for (T bean : needDownloadList) {
                if (bean.getCheckedStatus() != 1) {
                    continue;
                }
                DownloadTask task =
                        new DownloadTask(mBookId, mBookName, bean.getChapterId(), bean.getChapterName(),
                                mReqType);
                task.isBatchTask = true;
                tasks.add(task);
            }
            // The "task added" toast appears only when the net type is 3.
            if (Device.getNetType() == 3) {
                PluginRely.showToast(R.string.response_download_task_added);
            }
            mDownloadManager.startDownloadListWithCheckNetwork(tasks);
            // Records the album with the author collected from the book-info response.
            if (mProcessor != null) {
                mProcessor.recordAlbumPlay(mBookId, mBookName, mReqType, mAuthor);
            }
        }

    }

    /**
     * Net type -1 stops with a failure toast. Any type other than 3 needs either
     * allowMobileDownload or the user's confirmation through confirmWifiThen before the fee page
     * opens; type 3 goes straight on.
     */
    private void doCartoonBuyAndDownload() {
        if (mDataManager == null || mDataManager.getChapterList() == null) {
            return;
        }

        int state = Device.getNetType();
        if (state == -1) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (state != 3) {
            if (!CartoonDownloadManager.allowMobileDownload) {
                CartoonDownloadManager.getInstance().confirmWifiThen(new Runnable() {

                    @Override
                    public void run() {
                        cartMultiFeeWithCheckNetwork();
                    }
                });
            } else {
                cartMultiFeeWithCheckNetwork();
            }
        } else {
            cartMultiFeeWithCheckNetwork();
        }
    }

    /**
     * Builds a comma-separated list of the checked chapter ids that CartoonDownloadManager does
     * not already hold and that have no chapter file on disk, then opens the batch fee page with
     * the book id and that list. Example: chapters 3, 4 and 7 are checked and chapter 4's file
     * exists, so chapters=3,7. If none qualify, the parameter is empty.
     */
    private void cartMultiFeeWithCheckNetwork() {
        List<T> cartoonBeans = mDataManager.getChapterList();
        StringBuilder sb = new StringBuilder();
        for (T bean : cartoonBeans) {
            if (bean.getCheckedStatus() != 1 || CartoonDownloadManager.getInstance()
                    .hasPaint(bean.getBookId(), bean.getChapterId())) {
                continue;
            }
            if (FILE.isExist(
                    DownloadTaskMigrator.getInstance().getPathProvider(28)
                            .getChapterFilePath(bean.getBookId(), bean.getChapterId()))) {
                continue;
            }
            bean.isAsset();
            sb.append(bean.getChapterId()).append(",");
        }
        // Removes the trailing comma left by the loop.
        int length = sb.length();
        if (length > 0) {
            sb.deleteCharAt(length - 1);
        }

        // The fee page needs the activity, so it opens only while the view is attached.
        if (isViewAttached() && getView() != null && getView().getActivity() != null) {
            CartoonUtils.startReFeeActivity(getView().getActivity(),
                    URL.appendURLParam(
                            URL.URL_CARTOON_BATCH + "&bid=" + mBookId + "&chapters=" + sb.toString()));
        }

    }

    /**
     * 监听批量下载和漫画下载的刷新消息
     */
    private ActionObservable.ActionReceiver mActionReceiver = new ActionObservable.ActionReceiver() {

        // Check actions re-run the manager's check and refresh the view; query-asset re-fetches
        // owned ids; add-bookshelf records the album.
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "action_batch_download_check":
                case "action_cartoon_check":
                    if (mDataManager != null) {
                        mDataManager.check();
                    }
                    if (isViewAttached()) {
                        getView().refreshStatus();
                    }
                    break;
                case "action_batch_download_query_asset":
                    queryAssetsList();
                    break;
                case "action_batch_download_add_bookshelf":
                    if (mProcessor != null) {
                        mProcessor.recordAlbumPlay(mBookId, mBookName, mReqType, mAuthor);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 有声加载书籍章节的监听者
     */
    private PluginRely.OnChapterLoadListener mChapterListener = new PluginRely.OnChapterLoadListener() {
        // Handles a loaded voice chapter list. Each bean gets the book name; already downloaded
        // ones become FINISH with checked status 2. The bean matching mChapterId becomes checked
        // unless it is already 2, and its index is passed to showSelections. Example: mChapterId
        // 1005 at index 4, not downloaded, gives status 1 and click 4. A null list shows the empty
        // state.
        @Override
        public void onFinish(int channelId, int type, String channelName, List list) {
            if (!isViewAttached()) {
                return;
            }
            if (list != null) {
                int index = 0;
                int click = 0;
                for (ChapterBean bean : (List<ChapterBean>) list) {
                    bean.mBookName = mBookName;
                    if (BatchDownloaderManager.instance().isDownloaded(bean.mBookId, bean.mChapterId, bean.mType)) {
                        bean.mStatus = DownloadStatus.FINISH;
                        bean.mCheckStatus = 2;
                    }
                    // 选中传入的章节，并记下它的位置
                    if (mChapterId > 0 && bean.mChapterId == mChapterId) {
                        if (bean.getCheckedStatus() != 2) {
                            bean.setCheckStatus(1);
                            click = index;
                        }
                    }
                    index++;
                }
                // The manager is built before showSelections and queryAssetsList, because the
                // asset callback updates it.
                mDataManager = new DownloadDataManager<>(list);
                getView().showSelections(list, click);
                getView().setLoadingState(false, false);
                queryAssetsList();

                // The first chapter's id is used to request book info, which supplies mAuthor.
                if (list.size() > 0) {
                    if (mProcessor != null)
                        mProcessor.loadBookInfo(((ChapterBean) list.get(0)).mChapterId, mBookInfoListener);
                }
            } else {
                getView().setLoadingState(false, true);
            }
        }

        // Any load error ends loading with the empty state, but only while the view is still
        // attached.
        @Override
        public void onError(Exception e) {
            if (isViewAttached()) {
                getView().setLoadingState(false, true);
            }
        }

    };
    /**
     * Parses the book-info JSON into VoiceAlbumInfo to get the author; parse errors and load
     * errors are ignored, so mAuthor keeps its previous value.
     */
    private PluginRely.OnLoadBookInfoListener mBookInfoListener = new PluginRely.OnLoadBookInfoListener() {
        @Override
        public void onFinish(int type, int mChapterId, String json) {
            try {
                VoiceAlbumInfo info = PluginRely.jsonToObject(json, VoiceAlbumInfo.class);
                mAuthor = info.mAuthor;
            } catch (JSONCodeException | JSONException e) {
            }
        }

        @Override
        public void onError(Exception e) {

        }
    };
    /**
     * 下载状态监听
     */
    private PluginRely.OnDownloadStateChangedListener mDownloadCallback
            = new PluginRely.OnDownloadStateChangedListener() {

        // Every progress-type event only refreshes the bubble count of unfinished tasks;
        // updateBubbleCount handles the thread switch.
        @Override
        public void onLoadTasker(int channelId, int bookId) {
            updateBubbleCount();
        }

        @Override
        public void onStart(int channelId, int bookId) {
            updateBubbleCount();
        }

        @Override
        public void onProgressChanged(int channelId, int bookId, int percent) {
            updateBubbleCount();
        }

        @Override
        public void onWait(int channelId, int bookId) {
            updateBubbleCount();
        }

        // A finished task's status is written into the manager by id on the UI thread. The attach
        // check is repeated inside the Runnable because the view can detach before it runs.
        @Override
        public void onCompleted(final int id, final int status) {
            updateBubbleCount();

            if (!isViewAttached()) {
                return;
            }
            getView().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    if (mDataManager != null) {
                        mDataManager.updateDownloadStatus(String.valueOf(id), status);
                        getView().notifyAdaptersChanged();
                    }
                }
            });
        }

        // Fee cancellations for other books are ignored by comparing the channel id with mBookId.
        @Override
        public void onCancelFee(int channelId, int bookId) {
            if (channelId != mBookId) {
                return;
            }
            updateBubbleCount();
        }

        @Override
        public void onError(int channelId, int bookId, Exception e) {
            updateBubbleCount();
        }

        @Override
        public void onStop(int channelId, int bookId) {
            updateBubbleCount();
        }
    };

    /**
     * 下载/删除
     */
    private BatchDownloaderManager.TaskEnqueueObserver mOperationListener =
            new BatchDownloaderManager.TaskEnqueueObserver() {

                // Newly enqueued tasks are marked in the manager's selection state (true) on the
                // UI thread.
                @Override
                public void onTasksEnqueued(final List<DownloadTask> tasks) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAttached()) {
                                return;
                            }
                            if (mDataManager != null) {
                                mDataManager.updateSelectionStatus(tasks, true);
                                getView().notifyAdaptersChanged();
                            }
                        }
                    });
                }

                // When tasks are deferred, only the buy button is reset; the selection state is
                // left as it is.
                @Override
                public void onTasksDeferred(List<DownloadTask> tasks) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAttached()) {
                                return;
                            }
                            getView().resetBuyButton();
                        }
                    });
                }

                // A single cleared task has its status updated by id, and the bubble count is
                // recounted from the download manager.
                @Override
                public void onTaskCleared(final int id, final int status) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAttached()) {
                                return;
                            }
                            if (mDataManager != null) {
                                mDataManager.updateSelectionStatus(id, status);
                                getView().notifyAdaptersChanged();
                            }
                            getView().updateBubbleCount(mDownloadManager.getNoneFinishTaskCount());

                        }
                    });
                }

                // After a bulk clear, the listed tasks are unmarked (false) and the bubble is set
                // to 0 directly without recounting.
                @Override
                public void onTasksCleared(final ArrayList<DownloadTask> tasks) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (!isViewAttached()) {
                                return;
                            }
                            if (mDataManager != null) {
                                mDataManager.updateSelectionStatus(tasks, false);
                                getView().notifyAdaptersChanged();
                            }
                            getView().updateBubbleCount(0);
                        }
                    });
                }
            };

    private CartoonPaintListListener mCartoonPaintListListener = new CartoonPaintListListener() {

        // Protocols 2, 3 and 4 both show the list on the UI thread and queue head-cached paints
        // through onParser; any other protocol is ignored, and the loading state is left
        // unchanged.
        @Override
        public void onPaintListResult(int protocol, final ParserPaints paints, String message) {
            switch (protocol) {
                case 2:
                case 3:
                case 4:
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAttached()) {
                                return;
                            }
                            onFinish(paints);

                        }
                    });
                    // Runs on the calling thread right after the UI post, so display and enqueuing
                    // proceed independently, and only when the view was attached.
                    onParser(paints);
                    break;
                default:
                    break;
            }
        }

    };


    /**
     * Marks each paint whose file exists at PATH.getPaintPath as downloaded and records the first
     * and last chapter ids as the asset range. It then builds the manager, refreshes statuses,
     * shows the list, recounts the red point and queries owned ids. Example: chapters 101 to 150
     * give mStartCpId 101 and mEndCpId 150.
     */
    private void onFinish(ParserPaints paints) {
        if (!isViewAttached()) {
            return;
        }
        // Clears loading first; an empty or null list then switches straight to the empty state.
        getView().setLoadingState(false, false);
        List<CartoonPaint> list;

        if (paints == null) {
            list = null;
        } else {
            list = paints.getPaints();
        }

        if (list == null || list.isEmpty()) {
            getView().setLoadingState(false, true);
        } else {
            for (CartoonPaint paint : list) {
                String path = PATH.getPaintPath(String.valueOf(mBookId), String.valueOf(paint.mPaintId));
                if (FILE.isExist(path)) {
                    paint.setDownloaded();
                }
            }
            mStartCpId = list.get(0).getChapterId();
            mEndCpId = list.get(list.size() - 1).getChapterId();
            mDataManager = new DownloadDataManager<>(list);
            mDataManager.updateDownloadStatusOnResume();
            getView().showSelections(list, 0);
            onRefreshRedPoint();
            queryAssetsList();
        }

    }

    /**
     * The bubble here counts the chapter ids the type-28 path provider lists for this book, not
     * the download manager's unfinished tasks.
     */
    private void onRefreshRedPoint() {
        if (!isViewAttached()) {
            return;
        }
        int count = DownloadTaskMigrator.getInstance().getPathProvider(28).getChapterListIds(String.valueOf(mBookId)).size();
        getView().updateBubbleCount(count);
    }

    /**
     * Download callbacks may arrive off the main thread, so the count is read and shown inside a
     * UI-thread Runnable.
     */
    private void updateBubbleCount() {
        if (!isViewAttached()) {
            return;
        }
        getView().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                int count = mDownloadManager.getNoneFinishTaskCount();
                getView().updateBubbleCount(count);
            }

        });
    }

    /**
     * 204 deletes a paint using the string in obj and arg1. 910005 to 910007 only refresh the
     * view. 910003 marks the paint finished, and 910004 retries it, before refreshing. Any message
     * not handled here goes to the superclass.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handle = false;
        CartoonDownloadResult result;
        switch (msg.what) {
            case 204:
                CartoonDownloadManager.getInstance().deletePaint((String) msg.obj, msg.arg1);
                handle = true;
                break;
            case 910005:
            case 910006:
            case 910007:
                result = (CartoonDownloadResult) msg.obj;
                onDownloadStatusChange(result);
                handle = true;
                break;

            case 910003:
                result = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().markPaintFinished(result);
                onDownloadStatusChange(result);
                handle = true;
                break;
            case 910004:
                result = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().retryPaint(result);
                onDownloadStatusChange(result);
                handle = true;
                break;
            case 600: // a chapter's order answer: its order page
                ChargeOrder.openOrderPage(getView().getActivity());
                handle = true;
                break;
        }

        return handle || super.handleMessage(msg);
    }

    /**
     * Ignores results for other books, results that arrive before the manager exists, and
     * downloadStatus 1. Status 4 also updates the paint's status and the book's timestamp; every
     * other status only refreshes the page and the red point.
     */
    private void onDownloadStatusChange(CartoonDownloadResult result) {
        if (result == null) {
            return;
        }
        if (String.valueOf(mBookId).equals(result.mCartoonId)
                && mDataManager != null && result.mDOWNLOAD_INFO != null) {
            if (result.mDOWNLOAD_INFO.downloadStatus != 1) {
                if (result.mDOWNLOAD_INFO.downloadStatus == 4) {
                    mDataManager.updateDownloadStatus(result.mCartoonId, result.mPaintId);
                }
                if (isViewAttached()) {
                    getView().refreshPage();
                }
                onRefreshRedPoint();

                if (result.mDOWNLOAD_INFO.downloadStatus == 4) {
                    mDataManager.updateTimeStamp(result.mCartoonId);
                }
            }
        }
    }

    /**
     * 跳转DownloadFragment
     */
    public void jumpDownloadFragment() {
        // Only the request type is passed on, so the download page is not tied to this book.
        if (!isViewAttached()) {
            return;
        }
        DownloadStats.clickBatchDownloading(mReqType, mBookId);
        DownloadFragment fragment = new DownloadFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("reqType", mReqType);
        fragment.setArguments(bundle);
        getView().getCoverFragmentManager().startFragment(fragment);
    }

    /**
     * @param startId 起点id
     * @param isCheck 当前是否选中
     */
    public void checkAll(int startId, boolean isCheck) {
        // Delegates to the manager with the starting id and new state, then pushes the updated
        // list to the view; getView is used without an attach check.
        if (mDataManager != null) {
            mDataManager.checkAll(startId, isCheck);
            getView().updateDownloadData(mDataManager.getChapterList());
            getView().refreshPage();
        }
    }

    /**
     * Returns 0 when no list has loaded yet.
     */
    public int getCheckedStatus(int chapterId) {
        if (mDataManager != null) {
            return mDataManager.getCheckedStatus(chapterId);
        }
        return 0;
    }

    /**
     * Reads the manager's field directly; onSaveInstanceState reads the same count through
     * getSelectCount.
     */
    public int getSelectionCount() {
        if (mDataManager != null) {
            return mDataManager.mSelectCount;
        }
        return 0;
    }

    public int getBuyCount() {
        if (mDataManager != null) {
            return mDataManager.getNeedBuyCount();
        }
        return 0;
    }

    /**
     * Returns a zero pair until a list exists; the meaning of each slot comes from the manager.
     */
    public int[] getHotFixSelectCount() {
        if (mDataManager == null) {
            return new int[]{0, 0};
        }
        return mDataManager.getHotFixSelectCount();
    }

    /**
     * Reports the hot-fix storage figure, while onSaveInstanceState saves getSelectStorageSpace;
     * the two getters are separate.
     */
    public long getSelectionStorage() {
        if (mDataManager != null) {
            return mDataManager.getHotFixSelectStorageSpace();
        }
        return 0;
    }
}
