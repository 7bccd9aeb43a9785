/*
 * Queues chapter downloads and runs them one at a time. Each chapter is charged through a fee
 * requester before its download URL is known. Tasks sit in an insertion-ordered map keyed by file
 * path and are mirrored to DownloadDatabase, so init can reload them and resume a task saved in
 * status 1. startNextTask is the scheduler: completion, error, fee-cancel, removal and enqueue
 * paths call it, and it either starts the first waiting task or requests its fee, whose callback
 * stores the URL and starts it. Entry points check the network type first, and two observer sets
 * hear about per-chapter state changes and about queue additions and removals.
 */
package com.torbedor.ReadComponent.CommonLayer.Download.download.logic;

import a5.DownloadItem;
import a5.DownloadManager;
import a5.DownloadDatabase;
import a5.FeeRequester;
import a5.TaskCallback;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginRely.OnDownloadStateChangedListener;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ea.BookFeeChecker;

import xf.ActionCallback;

import yd.FontPathHelper;

import yf.ActionResult;
import yf.ChapterDataManager;

import z4.DownloadTask;

/**
 * Shared through instance(). The queue, current task and pending lists belong to the instance,
 * while sSkipNetworkCheck is static and is not touched by exit().
 */
public final class BatchDownloaderManager {
    public static final String TAG = "BatchDownloaderManager";

    public static final int NET_TYPE_INVALID = -1;// 网络无效
    public static final int NET_TYPE_WIFI = 3;// Wifi

    /**
     * key = getTaskKey(bookId, chapterId, downloadType)
     */
    public final Map<String, DownloadItem> mTaskMap = new LinkedHashMap<>();
    /**
     * The task the queue is working on. startNextTask replaces it only when it is null or its
     * status is not 1, so at most one task is picked to run. init may set it from the database,
     * and stopAllDownloads clears it.
     */
    public DownloadItem mCurrentTask;
    /**
     * 跳过网络检查
     */
    public static boolean sSkipNetworkCheck = false;
    /**
     * Volatile so that the double-checked locking in instance() publishes a fully built manager.
     * exit() sets it back to null.
     */
    public static volatile BatchDownloaderManager sInstance;
    /**
     * Listeners for per-chapter state: start, wait, progress, stop, error, fee cancel and
     * completion. Being HashSets, they are notified in no fixed order, and adding the same
     * listener twice has no effect.
     */
    public Set<OnDownloadStateChangedListener> mDownloadObservers = new HashSet<>();//download observers
    public Set<TaskEnqueueListener> mTaskEnqueueObservers = new HashSet<>();
    /**
     * 计费中的下载信息表
     * key = getTaskKey(bookId, chapterId, downloadType)
     */
    public Map<String, Pair<String, String>> mPendingFeeInfo = new LinkedHashMap<>();

    /**
     * 计费完成后下载的章节列表
     */
    public List<ChapterBean> mPendingChapters = new ArrayList<>();
    /**
     * 单个章节订阅后回调
     */
    public ActionCallback<ActionResult> mDirectFeeCallback = new ActionCallback<ActionResult>() {

        // Runs after a single chapter has been charged. The key is built from the first chapter
        // id, or 0 when there is none. A task missing from the queue is rebuilt from
        // mPendingFeeInfo, which feeWithCheckNetwork filled, so a chapter charged before it was
        // queued still becomes a task. The task is then marked waiting with the returned URL and
        // params, persisted, and either started now if it is current or left to startNextTask.
        // Exceptions, such as from an empty id list, are only logged.
        @Override
        public void onActionSuccess(ActionResult actionResult) {
            try {
                String taskKey = getTaskKey(actionResult.bookId, actionResult.chapterIds != null ? actionResult.chapterIds.get(0) : 0, actionResult.downloadType);
                synchronized (mTaskMap) {
                    DownloadItem downloadItem = mTaskMap.get(taskKey);
                    // With no chapter ids there is nothing to rebuild from, so a result for a
                    // chapter that is not queued ends here.
                    if (downloadItem == null && actionResult.chapterIds == null) {
                        return;
                    }

                    // mPendingFeeInfo is keyed by item.filePath, so this lookup only succeeds when
                    // that path equals the resolver path for the same chapter.
                    if (downloadItem == null && mPendingFeeInfo.get(taskKey) != null) {
                        downloadItem = new DownloadItem(actionResult.bookId, mPendingFeeInfo.get(taskKey).first, actionResult.chapterIds.get(0), mPendingFeeInfo.get(taskKey).second, actionResult.downloadType);
                        downloadItem.mDownloadInfo.status = 3;
                        downloadItem.downloadStatus = DownloadStatus.WAIT;
                        downloadItem.downloadUrl = actionResult.downloadUrl;
                        downloadItem.downloadParam = actionResult.downloadParam;
                        // addTask with isBatch false stores the new item with status 3. The fields
                        // set above are set again below, so new and existing items take the same
                        // path from here.
                        addTask(downloadItem, false);
                    }
                    if (downloadItem == null) {
                        return;
                    }
                    downloadItem.mDownloadInfo.status = 3;
                    downloadItem.downloadStatus = DownloadStatus.WAIT;
                    downloadItem.downloadUrl = actionResult.downloadUrl;
                    downloadItem.downloadParam = actionResult.downloadParam;
                    // Observers see the wait state before the start, and the saved row keeps the
                    // URL and params across a restart.
                    onTaskWait(downloadItem);
                    DownloadDatabase.getInstance().update(downloadItem);
                    // Only the current task starts directly. Otherwise startNextTask decides, and
                    // it does nothing while another task is in status 1.
                    if (downloadItem == mCurrentTask) {
                        downloadItem.start(mDownloadListener);
                    } else {
                        startNextTask();
                    }
                }
            } catch (Exception e) {
                LOG.E(TAG, "onActionSuccess " + e.getMessage());
            }
        }

        // A failed single-chapter charge goes through onTaskError, which marks the task status -1
        // and advances the queue.
        @Override
        public void onActionFailed(ActionResult actionResult) {
            onTaskError(actionResult.bookId, actionResult.chapterIds != null ? actionResult.chapterIds.get(0) : 0, actionResult.downloadType, actionResult.error);
        }

        // A cancelled charge leaves the task in status 8, which a non-batch addTask will not reset
        // to waiting.
        @Override
        public void onActionCancel(ActionResult actionResult) {
            onFeeCancel(actionResult.bookId, actionResult.chapterIds != null ? actionResult.chapterIds.get(0) : 0, actionResult.downloadType);
        }
    };
    /**
     * Handles the result of charging a list of chapters at once, turning the charged entries of
     * mPendingChapters into download tasks.
     */
    public ActionCallback<ActionResult> mMultiFeeCallback = new ActionCallback<ActionResult>() {

        // Both broadcasts go out even when nothing is pending. Each pending chapter whose id is in
        // the result is marked downloadable, and a chapter becomes a task when it is downloadable
        // and its check status is 1. A chapter already marked downloadable earlier therefore also
        // qualifies. For example, pending chapters 11, 12 and 13, all with check status 1, and
        // result ids [11, 13] give tasks for 11 and 13.
        @Override
        public void onActionSuccess(ActionResult actionResult) {
            sendQueryAssetBroadcast();
            sendAddBookshelfBroadcast();
            if (mPendingChapters.isEmpty()) {
                return;
            }
            List<DownloadItem> items = new ArrayList<>();
            // A null result returns before the pending list is cleared, so those chapters stay in
            // mPendingChapters.
            if (actionResult == null) {
                return;
            }
            for (ChapterBean chapterBean : mPendingChapters) {
                for (int chapterId : actionResult.chapterIds) {
                    if (chapterBean.mChapterId == chapterId) {
                        chapterBean.canDownload = true;
                        break;
                    }
                }
                if (chapterBean.canDownload && chapterBean.mCheckStatus == 1) {
                    DownloadItem item = new DownloadItem(
                            chapterBean.mBookId,
                            chapterBean.mBookName,
                            chapterBean.mChapterId,
                            chapterBean.mChapterName,
                            actionResult.downloadType
                    );
                    item.downloadType = actionResult.downloadType;
                    items.add(item);
                }
            }
            if (actionResult != null && !items.isEmpty()) {
                // The toast text depends on whether BookFeeChecker reports the book as fee-synced.
                // No toast is shown when no chapter qualified.
                if (BookFeeChecker.isFeeSyncBook(actionResult.bookId)) {
                    PluginRely.showToast(R.string.response_download_fee_sync_added);
                } else {
                    PluginRely.showToast(R.string.response_download_task_added);
                }
            }

            mPendingChapters.clear();
            // Goes through the network check again. An empty list still reaches startDownloadList,
            // which reports it to enqueue observers as already added.
            startDownloadListWithCheckNetwork(items);
        }

        // Reports the failure under download type 27 whatever type the result carries, then drops
        // the pending chapters.
        @Override
        public void onActionFailed(ActionResult actionResult) {
            LOG.E(TAG, "onActionFailed");
            onTaskError(actionResult.bookId, actionResult.chapterIds != null ? actionResult.chapterIds.get(0) : 0, 27, actionResult.error);
            mPendingChapters.clear();
        }

        // Marks each returned chapter as fee-cancelled through the list form of onFeeCancel, then
        // drops the pending chapters.
        @Override
        public void onActionCancel(ActionResult actionResult) {
            onFeeCancel(actionResult.bookId, actionResult.chapterIds, actionResult.downloadType);
            mPendingChapters.clear();
        }
    };

    /**
     * 下载回调
     */
    public TaskCallback mDownloadListener = new TaskCallback() {
        // Downloader events are forwarded to the private handlers below, so queue state, the
        // database and observers are updated in one place.
        @Override
        public void onComplete(final DownloadItem downloadItem) {
            onTaskCompleted(downloadItem);
        }

        @Override
        public void onSizeReceived(final DownloadItem downloadItem) {
            onTaskSizeReceived(downloadItem);
        }

        @Override
        public void onProgress(DownloadItem downloadItem) {
            onTaskProgress(downloadItem);
        }

        // Download failures share onTaskError with fee failures, so both end with the task in
        // status -1.
        @Override
        public void onError(final int bookId, final int chapterId, final int downloadType, final Exception e) {
            onTaskError(bookId, chapterId, downloadType, e);
        }
    };

    /**
     * A chapter's key is its file path from the path resolver of its download type. The map itself
     * is keyed by item.filePath, so lookups by this key rely on the two matching. Any exception
     * yields an empty key instead of propagating.
     */
    private String getTaskKey(int bookId, int chapterId, int downloadType) {
        try {
            return DownloadManager.getInstance().getPathResolver(downloadType).getChapterPath(String.valueOf(bookId), chapterId);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Initializes the downloaders for types 26 and 27 before prepare(). init runs this before any
     * persisted task is restarted.
     */
    private void initDownloaders() {
        DownloadManager.getInstance().getDownloader(26).init();
        DownloadManager.getInstance().getDownloader(27).init();
        DownloadManager.getInstance().prepare();
    }

    /**
     * Removes the finished task from the queue by filePath and deletes its database row. It adds
     * the book through the task's fee requester when the book is not yet added, then advances the
     * queue. Observers get onCompleted from the record-delete callback, whether that delete
     * succeeds or fails.
     */
    private void onTaskCompleted(final DownloadItem downloadItem) {
        synchronized (mTaskMap) {
            mTaskMap.remove(downloadItem.filePath);
        }
        DownloadManager.getInstance()
                .getDownloader(downloadItem.downloadType)
                .deleteRecord(String.valueOf(downloadItem.bookId),
                        new DeleteCallback() {
                            @Override
                            public void onSuccess() {
                                for (OnDownloadStateChangedListener listener : mDownloadObservers) {
                                    listener.onCompleted(downloadItem.bookId, downloadItem.chapterId);
                                }
                            }

                            @Override
                            public void onFailure() {
                                for (OnDownloadStateChangedListener listener : mDownloadObservers) {
                                    listener.onCompleted(downloadItem.bookId, downloadItem.chapterId);
                                }
                            }
                        });

        DownloadDatabase.getInstance().delete(downloadItem);
        if (downloadItem.getFeeRequester() != null && !downloadItem.getFeeRequester().isBookAdded(downloadItem.bookId, downloadItem.downloadType)) {
            downloadItem.getFeeRequester().addBook(downloadItem.bookId, downloadItem.bookName, downloadItem.downloadType, "");
        }
        DownloadDatabase.getInstance().delete(downloadItem);
        startNextTask();
    }

    /**
     * Marks the queued task, if there is one, as status -1 and persists it. Observers get the
     * error even when no task was found, and the queue then moves on.
     */
    private void onTaskError(int bookId, int chapterId, int downloadType, Exception e) {
        synchronized (mTaskMap) {
            String taskKey = getTaskKey(bookId, chapterId, downloadType);
            DownloadItem downloadItem = mTaskMap.get(taskKey);
            if (downloadItem != null) {
                downloadItem.mDownloadInfo.status = -1;
                DownloadDatabase.getInstance().update(downloadItem);
            }
        }
        for (OnDownloadStateChangedListener listener : mDownloadObservers) {
            listener.onError(bookId, chapterId, e);
        }
        startNextTask();
    }

    /**
     * Stores the total size only while the queued item's totalSize is still 0, so later reports do
     * not overwrite it. The value is read from the reporting item's download info.
     */
    private void onTaskSizeReceived(DownloadItem downloadItem) {
        synchronized (mTaskMap) {
            DownloadItem item = mTaskMap.get(downloadItem.filePath);
            if (item != null && item.totalSize == 0) {
                item.totalSize = downloadItem.mDownloadInfo.totalSize;
                DownloadDatabase.getInstance().update(item);
            }
        }
    }

    public void addDownloadObserver(OnDownloadStateChangedListener observer) {
        mDownloadObservers.add(observer);
    }

    public void addTaskEnqueuObserver(TaskEnqueueListener observer) {
        mTaskEnqueueObservers.add(observer);
    }

    /**
     * Does nothing while the current task is in status 1. Otherwise it clears mCurrentTask and
     * takes the first task in status 3, in insertion order. For example, with A (-1), B (3) and C
     * (3) queued, B becomes current. A task with a URL starts downloading. One without a URL
     * requests a fee, passing 6 when altFeeMode is set and 5 otherwise, and mDirectFeeCallback
     * starts it later. onTaskStart fires in both cases.
     */
    private void startNextTask() {
        if (mCurrentTask == null || mCurrentTask.mDownloadInfo.status != 1) {
            // 取第一个等待中的任务
            mCurrentTask = null;
            synchronized (mTaskMap) {
                for (Map.Entry<String, DownloadItem> entry : mTaskMap.entrySet()) {
                    DownloadItem item = entry.getValue();
                    if (item != null && item.mDownloadInfo.status == 3) {
                        mCurrentTask = item;
                        break;
                    }
                }
            }

            if (mCurrentTask != null) {
                //有下载链接直接下载，否则先计费
                if (!TextUtils.isEmpty(mCurrentTask.downloadUrl)) {
                    mCurrentTask.start(mDownloadListener);
                } else {
                    FeeRequester feeRequester = mCurrentTask.getFeeRequester();
                    feeRequester.requestFee(false, mCurrentTask.chapterId, "down",
                            mCurrentTask.altFeeMode ? 6 : 5, mDirectFeeCallback);
                }
                onTaskStart(mCurrentTask);
            }
        }
    }

    /**
     * Enqueue observers get a copy of the task list taken before the map is cleared, so they can
     * still read the removed tasks. Under the map lock, each task is paused and its chapter data
     * deleted. Then every database row is removed.
     */
    public void clearAllRunningTasks() {
        for (TaskEnqueueListener listener : mTaskEnqueueObservers) {
            listener.onTasksCleared(new ArrayList<>(mTaskMap.values()));
        }
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadItem> entry : mTaskMap.entrySet()) {
                DownloadItem item = entry.getValue();
                item.pause();
                DownloadManager.getInstance()
                        .getDownloader(item.downloadType)
                        .deleteChapter(String.valueOf(item.bookId), item.chapterId);
            }
            mTaskMap.clear();
        }
        DownloadDatabase.getInstance().deleteAll();
    }

    /**
     * Pauses and unqueues the task if it is queued. It deletes the chapter data and database row
     * even when the task was not queued, advances the queue, and finally tells enqueue observers
     * the task was removed.
     */
    public void clearRunningTask(DownloadItem downloadItem) {
        synchronized (mTaskMap) {
            if (mTaskMap.containsKey(downloadItem.filePath)) {
                mTaskMap.get(downloadItem.filePath).pause();
                mTaskMap.remove(downloadItem.filePath);
            }
        }
        DownloadManager.getInstance()
                .getDownloader(downloadItem.downloadType)
                .deleteChapter(String.valueOf(downloadItem.bookId), downloadItem.chapterId);

        DownloadDatabase.getInstance().delete(downloadItem);
        startNextTask();
        for (TaskEnqueueListener listener : mTaskEnqueueObservers) {
            listener.onTaskRemoved(downloadItem.bookId, downloadItem.chapterId);
        }
    }

    /**
     * Persists the item on every progress report before notifying. The percent sent is the
     * progress times 100.0, truncated to int, so 0.456 gives 45. Observers are skipped when the
     * item has no download info.
     */
    private void onTaskProgress(DownloadItem downloadItem) {
        DownloadDatabase.getInstance().update(downloadItem);
        for (OnDownloadStateChangedListener listener : mDownloadObservers) {
            DownloadTask downloadTask = downloadItem.mDownloadInfo;
            if (downloadTask != null) {
                listener.onProgressChanged(
                        downloadItem.bookId,
                        downloadItem.chapterId,
                        (int) (downloadTask.getProgress() * 100.0));
            }
        }
    }

    /**
     * With isBatch true the queue is not advanced. Callers that stop many tasks, or that call
     * startNextTask themselves, pass true.
     */
    private void onTaskStopped(DownloadItem downloadItem, boolean isBatch) {
        for (OnDownloadStateChangedListener listener : mDownloadObservers) {
            listener.onStop(downloadItem.bookId, downloadItem.chapterId);
        }
        if (!isBatch)
            startNextTask();
    }

    private void onTaskWait(DownloadItem downloadItem) {
        for (OnDownloadStateChangedListener listener : mDownloadObservers) {
            listener.onWait(downloadItem.bookId, downloadItem.chapterId);
        }
    }

    /**
     * Sets status 8 on the chapter's task, which getDownloadStatus reports as LOADING_FEE. It
     * persists the task, tells observers the charge was cancelled and advances the queue.
     * Exceptions are only logged.
     */
    private void onFeeCancel(int bookId, int chapterId, int downloadType) {
        try {
            synchronized (mTaskMap) {
                String taskKey = getTaskKey(bookId, chapterId, downloadType);
                DownloadItem downloadItem = mTaskMap.get(taskKey);
                if (downloadItem != null) {
                    downloadItem.mDownloadInfo.status = 8;
                    DownloadDatabase.getInstance().update(downloadItem);
                }
            }
            for (OnDownloadStateChangedListener listener : mDownloadObservers) {
                listener.onCancelFee(bookId, chapterId);
            }
            startNextTask();
        } catch (Exception e) {
            LOG.E(TAG, "onFeeCancel " + e.getMessage());
        }
    }

    /**
     * Does the single-chapter work for each id, taking the lock once per chapter. A null list
     * returns without advancing the queue. An exception ends the loop early and is logged, but
     * startNextTask still runs.
     */
    private void onFeeCancel(int bookId, List<Integer> chapterIdList, int downloadType) {
        if (chapterIdList == null) {
            return;
        }
        try {
            for (int chapterId : chapterIdList) {
                String taskKey = getTaskKey(bookId, chapterId, downloadType);
                synchronized (mTaskMap) {
                    DownloadItem downloadItem = mTaskMap.get(taskKey);
                    if (downloadItem != null) {
                        downloadItem.mDownloadInfo.status = 8;
                        DownloadDatabase.getInstance().update(downloadItem);
                    }
                }
                for (OnDownloadStateChangedListener listener : mDownloadObservers) {
                    listener.onCancelFee(bookId, chapterId);
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "onFeeCancel " + e.getMessage());
        }
        startNextTask();

    }

    private void sendAddBookshelfBroadcast() {
        ActionManager.sendBroadcast(new Intent("action_batch_download_add_bookshelf"));
    }

    /**
     * downloadType is not used; observers get only the book and chapter.
     */
    private void onTaskLoading(int bookId, int chapterId, int downloadType) {
        for (OnDownloadStateChangedListener listener : mDownloadObservers) {
            listener.onLoadTasker(bookId, chapterId);
        }
    }

    private void sendQueryAssetBroadcast() {
        ActionManager.sendBroadcast(new Intent("action_batch_download_query_asset"));
    }

    private void onTaskStart(DownloadItem downloadItem) {
        if (downloadItem == null) {
            return;
        }
        for (OnDownloadStateChangedListener listener : mDownloadObservers) {
            listener.onStart(downloadItem.bookId, downloadItem.chapterId);
        }
    }

    /**
     * Returns true when a task with the same filePath is already queued. A new item is stored with
     * status 3. For an existing one, the stored item is kept and the passed one is not stored. A
     * non-batch add resets the stored item to 3 unless it is in status 8, while a batch add leaves
     * its status alone, so an errored task stays errored. Observers get onWait in every case.
     */
    private boolean addTask(final DownloadItem downloadItem, boolean isBatch) {
        boolean isAlreadyAdded = false;
        synchronized (mTaskMap) {
            if (!mTaskMap.containsKey(downloadItem.filePath)) {
                downloadItem.mDownloadInfo.status = 3;
                mTaskMap.put(downloadItem.filePath, downloadItem);
            } else {
                isAlreadyAdded = true;
                if (!isBatch && mTaskMap.get(downloadItem.filePath).mDownloadInfo.status != 8) {
                    mTaskMap.get(downloadItem.filePath).mDownloadInfo.status = 3;
                }
            }
        }
        onTaskWait(downloadItem);
        return isAlreadyAdded;
    }

    /**
     * Scans the queue and returns the type of the first task matching book and chapter, or -1. The
     * deprecated progress getters use it to rebuild the key.
     */
    private int getDownloadType(int bookId, int chapterId) {
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadItem> entry : mTaskMap.entrySet()) {
                DownloadItem item = entry.getValue();
                if (item.bookId == bookId && item.chapterId == chapterId) {
                    return item.downloadType;
                }
            }
        }
        return -1;
    }

    /**
     * Re-adds every queued task through addTask. With isBatch true each status is kept; with
     * false, tasks not in status 8 go back to waiting. Free storage is checked before each task,
     * and when it runs out the method returns without calling startNextTask.
     */
    private void restartAllTasks(final boolean isBatch) {
        if (Device.getNetType() == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadItem> entry : mTaskMap.entrySet()) {
                final DownloadItem item = entry.getValue();
                if (FontPathHelper.getAvailableSize(FontPathHelper.getStoragePath()) <= 0) {
                    APP.showToast(R.string.no_storage);
                    return;
                }
                onTaskLoading(item.bookId, item.chapterId, item.downloadType);
                addTask(item, isBatch);
            }
        }
        startNextTask();
    }

    /**
     * Posts the callback to the application handler instead of running it inline, so the caller
     * returns first. It also sets the static sSkipNetworkCheck, so later fee and download requests
     * skip the Wi-Fi check while the flag stays set.
     */
    private void confirmMobileNetwork(final Runnable callback) {
        final boolean[] isMobile = {false};
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (Device.getNetType() != NET_TYPE_WIFI) {
                    isMobile[0] = true;
                }
                sSkipNetworkCheck = true;
                callback.run();
            }
        });

    }

    /**
     * 开始下载任务列表
     */
    private void startDownloadList(final List<DownloadItem> tasks) {
        if (tasks == null) {
            return;
        }
        // Becomes true once addTask reports an item that was not yet queued. It chooses between
        // the already-added and added notifications below.
        boolean hasNewTask = false;
        for (DownloadItem downloadItem : tasks) {
            if (FontPathHelper.getAvailableSize(FontPathHelper.getStoragePath()) <= 0) {
                APP.showToast(R.string.no_storage);
                return;
            }
            onTaskLoading(downloadItem.bookId, downloadItem.chapterId, downloadItem.downloadType);
            if (!addTask(downloadItem, false)) {
                hasNewTask = true;
            }
        }
        // Every passed item is inserted, including ones that were already queued.
        DownloadDatabase.getInstance().insert((ArrayList<DownloadItem>) tasks);
        startNextTask();
        // An empty list, or one whose items were all already queued, goes to onTasksAlreadyAdded.
        // Otherwise a toast replaces the notification when no enqueue observer is registered.
        if (tasks.isEmpty() || !hasNewTask) {
            for (TaskEnqueueListener listener : mTaskEnqueueObservers) {
                listener.onTasksAlreadyAdded(tasks);
            }
        } else {
            if (mTaskEnqueueObservers.isEmpty()) {
                PluginRely.showToast(R.string.response_download_task_added);
            } else {
                for (TaskEnqueueListener listener : mTaskEnqueueObservers) {
                    listener.onTasksAdded(tasks);
                }
            }
        }
    }

    /**
     * The unlocked first check avoids taking the class lock once the instance exists. The second
     * check, under the lock, stops two threads from each creating one.
     */
    public static BatchDownloaderManager instance() {
        if (sInstance == null) {
            synchronized (BatchDownloaderManager.class) {
                if (sInstance == null) {
                    sInstance = new BatchDownloaderManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 退出重置数据
     */
    public void exit() {
        // Only drops the singleton reference. The next instance() call builds a manager with an
        // empty queue, and the old instance's tasks and listeners are not touched here.
        sInstance = null;
    }

    /**
     * Stores the book and chapter names under the item's filePath first, so mDirectFeeCallback can
     * rebuild the task after a successful charge. The entry is stored even when the network is
     * invalid, and the item is not queued here. The fee call passes 5 whatever altFeeMode holds.
     * It runs directly on Wi-Fi or when the check is skipped, and otherwise through
     * confirmMobileNetwork.
     */
    public void feeWithCheckNetwork(final DownloadItem item) {
        mPendingFeeInfo.put(item.filePath, new Pair<>(item.bookName, item.chapterName));
        final int net = Device.getNetType();
        if (net == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (net != NET_TYPE_WIFI && !sSkipNetworkCheck) {
            confirmMobileNetwork(new Runnable() {
                @Override
                public void run() {
                    item.getFeeRequester().requestFee(false, item.chapterId, "down",
                            5, mDirectFeeCallback);
                }
            });
            return;
        }
        FeeRequester feeRequester = item.getFeeRequester();
        feeRequester.requestFee(false, item.chapterId, "down",
                5, mDirectFeeCallback);

    }

    /**
     * 本地获取章节下载进度
     *
     * @param bookId  书籍id
     * @param chapter 章节id
     * @return 当前下载进度
     */
    @Deprecated
    public float getDownloadPercent(int bookId, int chapter) {
        // Despite the float return type, the value is an integer percent. It compares the size of
        // the chapter's .tmp file with the recorded total, so 512000 bytes of 2048000 gives 25. An
        // unknown type, a missing task or a total of 0 all give 0, and a missing .tmp file reads
        // as length 0.
        int downType = getDownloadType(bookId, chapter);
        if (downType == -1) {
            return 0;
        }
        String taskKey = DownloadManager.getInstance().getPathResolver(downType).getChapterPath(String.valueOf(bookId), chapter);
        synchronized (mTaskMap) {
            if (mTaskMap.get(taskKey) == null) {
                return 0;
            }
            long totalSize = mTaskMap.get(taskKey).totalSize;
            File file = new File(taskKey + ".tmp");
            long downloadedSize = file.length();
            if (totalSize == 0) {
                return 0;
            }
            return (int) ((downloadedSize * 100) / (totalSize));
        }
    }

    /**
     * 通过章节信息返回下载进度
     *
     * @param bookId  书籍id
     * @param chapter 章节id
     * @return 当前下载进度
     */
    @Deprecated
    public String getDownloadProgress(int bookId, int chapter) {
        // Formats the downloaded and total sizes as downloaded/total with Util.fileSizeToM. It
        // uses the in-memory downloaded count rather than the file on disk. It returns empty when
        // the task or its total size is unknown.
        int downType = getDownloadType(bookId, chapter);
        if (downType == -1) {
            return "";
        }
        String taskKey = DownloadManager.getInstance().getPathResolver(downType).getChapterPath(String.valueOf(bookId), chapter);
        synchronized (mTaskMap) {
            DownloadItem downloadItem = mTaskMap.get(taskKey);
            if (downloadItem == null) {
                return "";
            }
            long totalSize = downloadItem.totalSize;
            long downloadedSize = downloadItem.mDownloadInfo != null ? downloadItem.mDownloadInfo.downloadedSize : 0;
            if (totalSize == 0) {
                return "";
            }
            return Util.fileSizeToM(downloadedSize) + "/" + Util.fileSizeToM(totalSize);
        }
    }

    /**
     * A file already on disk takes priority over queue state, so the chapter reports FINISH even
     * while a task record remains. A status not handled below, or no task at all, falls through to
     * DEFAULT.
     */
    public synchronized DownloadStatus getDownloadStatus(int bookId, int chapter, int downloadType) {
        String taskKey = DownloadManager.getInstance().getPathResolver(downloadType).getChapterPath(String.valueOf(bookId), chapter);
        if (FILE.isExist(taskKey)) {
            return DownloadStatus.FINISH;
        }
        synchronized (mTaskMap) {
            DownloadItem item = mTaskMap.get(taskKey);
            if (item != null) {
                if (item.mDownloadInfo.status == 1) {
                    return DownloadStatus.RUN;
                } else if (item.mDownloadInfo.status == 3) {
                    return DownloadStatus.WAIT;
                } else if (item.mDownloadInfo.status == 2 || item.mDownloadInfo.status == 0) {
                    return DownloadStatus.STOP;
                } else if (item.mDownloadInfo.status == -1) {
                    return DownloadStatus.ERROR;
                } else if (item.mDownloadInfo.status == 4) {
                    return DownloadStatus.FINISH;
                } else if (item.mDownloadInfo.status == -2) {
                    return DownloadStatus.DEFAULT;
                } else if (item.mDownloadInfo.status == 8) {
                    return DownloadStatus.LOADING_FEE;
                }
            }
        }
        return DownloadStatus.DEFAULT;

    }

    /**
     * Matches book, chapter and type by scanning rather than by key, so it does not depend on the
     * path resolver.
     */
    public DownloadItem getDownloadTask(int bookId, int chapterId, int downloadType) {
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadItem> entry : mTaskMap.entrySet()) {
                if (entry.getValue().bookId == bookId && entry.getValue().chapterId == chapterId && entry.getValue().downloadType == downloadType) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Fills an empty queue from the database on first use and returns the live map, not a copy.
     * Callers iterating it should hold the mTaskMap lock, as this class does. Load failures are
     * logged, and the map is returned as it stands.
     */
    public synchronized Map<String, DownloadItem> getDownloadTask() {
        try {
            if (mTaskMap.isEmpty()) {
                List<DownloadItem> list = DownloadDatabase.getInstance().queryAll();
                if (list != null) {
                    synchronized (mTaskMap) {
                        for (final DownloadItem item : list) {
                            mTaskMap.put(item.filePath, item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "加载下载列表失败 " + e.getMessage());
        }
        return mTaskMap;

    }

    /**
     * Counts every queued task whatever its status, errored and fee-cancelled ones included.
     */
    public synchronized int getNoneFinishTaskCount() {
        return mTaskMap.size();
    }

    /**
     * 下载初始化，读取数据库中下载记录
     */
    public void init() {
        // Initializes the downloaders, then reloads the persisted tasks. A task saved in status 1
        // becomes current and is restarted at once if it is not already running and has a URL. If
        // several were saved in status 1, the last one loaded stays current.
        try {
            initDownloaders();
            List<DownloadItem> list = DownloadDatabase.getInstance().queryAll();
            if (list != null) {
                for (final DownloadItem item : list) {
                    synchronized (mTaskMap) {
                        mTaskMap.put(item.filePath, item);
                    }
                    //恢复上次运行中的任务
                    if (item.mDownloadInfo.status == 1) {
                        mCurrentTask = item;
                        if (!item.isRunning() && !TextUtils.isEmpty(mCurrentTask.downloadUrl)) {
                            mCurrentTask.start(mDownloadListener);
                        }
                    }
                }
            }

            // When some task is in status 1, 3 or -2, the whole queue is re-added after 5000 ms as
            // a batch, which keeps each task's saved status.
            if (!mTaskMap.isEmpty() && !isNoRunningTasks()) {
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartDownloadListWithCheckNetwork(true);
                    }
                }, 5000);
            }

            //删除下载线程 DownloadManager 无该资源对应类型
            if (!mTaskMap.isEmpty()) {
                // Tasks whose path contains /ting must lie under the root path of download type
                // 26. Those that do not are paused, unqueued, and deleted along with their chapter
                // data and database row. They are collected first so the map is not changed while
                // its keys are being iterated.
                String mp3Type = DownloadManager.getInstance().getPathResolver(26).getRootPath();
                List<DownloadItem> listRemove = new ArrayList<>();
                for (String url : mTaskMap.keySet()) {
                    DownloadItem item = mTaskMap.get(url);
                    if (item == null || item.filePath == null) continue;
                    if (!item.filePath.contains("/ting")) continue;
                    if (!item.filePath.startsWith(mp3Type))
                        listRemove.add(item);
                }

                if (!listRemove.isEmpty()) {
                    for (final DownloadItem item : listRemove) {
                        synchronized (mTaskMap) {
                            if (mTaskMap.containsKey(item.filePath)) {
                                mTaskMap.get(item.filePath).pause();
                                mTaskMap.remove(item.filePath);
                            }
                            DownloadManager.getInstance()
                                    .getDownloader(item.downloadType)
                                    .deleteChapter(String.valueOf(item.bookId), item.chapterId);
                            DownloadDatabase.getInstance().delete(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "init Exception " + e.getMessage());
            LOG.e(e);
        }
    }


    /**
     * 根据downloadType，bookId，chapterId，判断是否已下载
     */
    public boolean isDownloaded(int bookId, int chapterId, int downloadType) {
        // Any failure is logged and reported as not downloaded.
        try {
            return DownloadManager.getInstance().getDownloader(downloadType).isDownloaded(bookId, chapterId);
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * True for an empty queue, or when no task is in status 1, 3 or -2. Stopped, errored, finished
     * and fee-cancelled tasks do not count.
     */
    public boolean isNoRunningTasks() {
        synchronized (mTaskMap) {
            if (mTaskMap.isEmpty()) {
                return true;
            }
            for (Map.Entry<String, DownloadItem> entry : mTaskMap.entrySet()) {
                DownloadItem item = entry.getValue();
                if (item.mDownloadInfo.status == 1 || item.mDownloadInfo.status == 3 || item.mDownloadInfo.status == -2) {
                    return false;
                }
            }
        }
        return true;
    }

    public synchronized boolean isTaskExist(int bookId, int chapterId, int downloadType) {
        String taskKey = DownloadManager.getInstance().getPathResolver(downloadType).getChapterPath(String.valueOf(bookId), chapterId);
        return mTaskMap.containsKey(taskKey);
    }

    /**
     * Returns before touching any state when the network is invalid. Otherwise it appends the
     * beans to mPendingChapters, resets the chapter download and fee states, and charges all ids
     * in one request passing 5. mMultiFeeCallback later turns the charged beans into tasks.
     */
    public void multiFeeWithCheckNetwork(final FeeRequester feeRequester, final ArrayList<Integer> chapterIds, List<ChapterBean> chapterItems) {
        final int net = Device.getNetType();
        if (net == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        mPendingChapters.addAll(chapterItems);
        ChapterDataManager.getInstance().resetDownloadState();
        ChapterDataManager.getInstance().resetFeeState();
        if (!((net == NET_TYPE_WIFI) || sSkipNetworkCheck)) {
            confirmMobileNetwork(new Runnable() {
                @Override
                public void run() {
                    feeRequester.requestMultiFee(true, chapterIds, "", 5, mMultiFeeCallback);
                }
            });
            return;
        }
        feeRequester.requestMultiFee(true, chapterIds, "", 5, mMultiFeeCallback);
    }

    public void removeDownloadObserver(OnDownloadStateChangedListener observer) {
        mDownloadObservers.remove(observer);
    }

    public void removeTaskEnqueuObserver(TaskEnqueueListener observer) {
        mTaskEnqueueObservers.remove(observer);
    }

    /**
     * 开始下载阅读任务
     */
    public void restartDownloadListWithCheckNetwork(final boolean isBatch) {
        // Nothing is restarted when the queue is empty. The network check then follows the same
        // rules as the other entry points.
        if (getNoneFinishTaskCount() == 0) {
            return;
        }
        int nType = Device.getNetType();
        if (nType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (nType == NET_TYPE_WIFI || sSkipNetworkCheck) {
            restartAllTasks(isBatch);
        } else {
            confirmMobileNetwork(new Runnable() {
                @Override
                public void run() {
                    // After confirmation the restart keeps the isBatch value that was passed.
                    restartAllTasks(isBatch);
                }
            });
        }
    }

    /**
     * 下载指定书籍列表任务
     */
    public void restartDownloadWithCheckNetwork(int bookId, String bookName, int chapterId, String chapterName, int downloadType) {
        // Unlike startDownloadWithCheckNetwork, this queues the chapter straight away without
        // charging first. startNextTask requests the fee when the task's turn comes, if the task
        // has no URL.
        DownloadItem item = new DownloadItem(bookId, bookName, chapterId, chapterName, downloadType);
        item.altFeeMode = false;
        List<DownloadItem> list = new ArrayList<>(1);
        list.add(item);
        startDownloadListWithCheckNetwork(list);
    }

    /**
     * tasks must be an ArrayList, because startDownloadList casts it for the database insert.
     */
    public void startDownloadListWithCheckNetwork(final List<DownloadItem> tasks) {
        int net = Device.getNetType();
        if (net == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (net == NET_TYPE_WIFI || sSkipNetworkCheck) {
            startDownloadList(tasks);
        } else {
            confirmMobileNetwork(new Runnable() {
                @Override
                public void run() {
                    startDownloadList(tasks);
                }
            });
        }
    }

    /**
     * 初始化下载任务 下载章节
     */
    public void startDownloadWithCheckNetwork(final int bookId, final String bookName, final int chapterId, final String chapterName, final int downloadType) {
        // Charges first and queues later. The item is only remembered in mPendingFeeInfo, and it
        // becomes a task in mDirectFeeCallback once the fee succeeds.
        DownloadItem downloadItem = new DownloadItem(bookId, bookName, chapterId, chapterName, downloadType);
        downloadItem.altFeeMode = false;
        feeWithCheckNetwork(downloadItem);
    }

    /**
     * Clears mCurrentTask, then pauses every task and notifies with isBatch true so the queue is
     * not advanced per task. Last, it sets status 2 on all database rows.
     */
    public void stopAllDownloads() {
        mCurrentTask = null;
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadItem> entry : mTaskMap.entrySet()) {
                DownloadItem item = entry.getValue();
                item.pause();
                onTaskStopped(item, true);
            }
        }
        DownloadDatabase.getInstance().updateAllStatus(2);
    }

    /**
     * 停止下载
     */
    public void stopDownload(int bookId, int chapterId, int downloadType) {
        // Pauses and persists the task, then notifies observers with isBatch true. startNextTask
        // afterwards picks the next waiting task unless the current one is still in status 1.
        String taskKey = DownloadManager.getInstance().getPathResolver(downloadType).getChapterPath(String.valueOf(bookId), chapterId);
        synchronized (mTaskMap) {
            DownloadItem item = mTaskMap.get(taskKey);
            if (item == null) return;
            item.pause();
            DownloadDatabase.getInstance().update(item);
            onTaskStopped(item, true);
        }
        startNextTask();
    }

    /**
     * 下载记录删除回调接口
     */
    public interface DeleteCallback {

        /**
         * Called when deleteRecord finishes; onTaskCompleted treats success and failure alike.
         */
        void onSuccess();

        void onFailure();
    }

    /**
     * 任务出队列入队列观察者
     */
    public interface TaskEnqueueListener {

        /**
         * Sent by clearRunningTask after the task's data and row are gone and the queue has
         * advanced.
         */
        void onTaskRemoved(int bookId, int chapterId);

        /**
         * Receives the whole passed list, including items that were already queued, when at least
         * one item was new.
         */
        void onTasksAdded(List<DownloadItem> items);

        /**
         * Receives a copy of the queue taken before the queue is cleared.
         */
        void onTasksCleared(ArrayList<DownloadItem> items);

        /**
         * Receives the whole passed list when nothing new was queued, including an empty list.
         */
        void onTasksAlreadyAdded(List<DownloadItem> items);
    }
}
