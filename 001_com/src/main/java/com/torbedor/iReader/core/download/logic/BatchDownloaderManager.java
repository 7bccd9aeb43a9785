/*
 * Keeps one in-memory queue of chapter download tasks, keyed by local file path, stores it through
 * BatchDownloadTaskDao, and runs one task at a time. Public entry points check the network first.
 * On a valid connection other than Wi-Fi, without earlier consent, they post a confirmation dialog
 * and go on only after the user accepts. A task with no media URL goes through the fee processor
 * first; the fee callbacks fill in the URL and token, set the task to waiting and call
 * startNextTask, which picks the first waiting entry in insertion order. Download and fee results
 * are passed on to download listeners, and queue events go to TaskEnqueueObserver instances.
 */
package com.torbedor.iReader.core.download.logic;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.fee.callback.FeeActionListener;
import app.fee.AudioRequestState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BatchDownloaderManager {


    /**
     * Compared against Device.getNetType(). Every network-checked path here shows
     * reminder_update_fail and returns on this value, including the consent branch of the dialog.
     */
    public static final int NET_TYPE_INVALID = -1;
    /**
     * Only this net type skips the mobile-data confirmation; any other valid type goes through
     * runAfterNetworkCheck unless mMobileDataAllowed is already set.
     */
    public static final int NET_TYPE_WIFI = 3;
    private static final String logTag = "BatchDownloaderManager";
    /**
     * volatile so the double-checked locking in instance() sees a fully built object.
     */
    private static volatile BatchDownloaderManager sInstance = null;
    /**
     * Static and only ever set to true, in the dialog's confirm branch. exit() does not reset it,
     * so after one confirmation, later non-Wi-Fi requests skip the dialog for the life of the
     * process.
     */
    private static boolean mMobileDataAllowed;
    // 当前正在下载的任务
    private DownloadTask mCurrentTask;
    // 下载任务列表 , key为文件路径
    private final Map<String, DownloadTask> mTaskMap = new LinkedHashMap<>();
    /**
     * Notified by iterating a HashSet, so listeners are called in hash order, not registration
     * order.
     */
    private Set<PluginRely.OnDownloadStateChangedListener> mDownloadListeners = new HashSet<>();
    /**
     * When this set is empty, enqueueTasks shows a toast in place of the observer calls.
     */
    private Set<TaskEnqueueObserver> mTaskEnqueueObservers = new HashSet<>();
    /**
     * Book and chapter names stored by media file path when a single-chapter fee request starts.
     * mFeeCallback uses them to rebuild a task that is not in mTaskMap when the fee succeeds.
     */
    private Map<String, Pair<String, String>> mPendingFeeInfo = new LinkedHashMap<>();
    /**
     * Chapters gathered by multiFeeWithCheckNetwork while they wait for the batch fee result;
     * mBatchFeeCallback reads this list and clears it on success, cancel and failure.
     */
    private List<ChapterBean> mPendingChapters = new ArrayList<>();

    private BatchDownloaderManager() {
    }

    /**
     * Lazy singleton with double-checked locking. After exit() clears sInstance, the next call
     * builds a new manager whose map stays empty until init() or getDownloadTask() loads the
     * stored tasks.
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
     * Registers each task, writes the whole list to the DAO, starts the next waiting task, then
     * reports to observers. Free storage is checked before each task. When none is left it shows
     * no_storage and returns: tasks earlier in the list stay registered in memory, but nothing is
     * written to the DAO and no task is started.
     */
    private void enqueueTasks(List<DownloadTask> enqueueList) {

        if (enqueueList == null) {
            return;
        }

        // Set when registerTask returns false, meaning at least one task in the list was not
        // already in the map.
        boolean hasTaskRegisted = false;
        for (DownloadTask task : enqueueList) {
            if (StorageUtil.getAvailableSize(StorageUtil.getStoragePath()) <= 0) {
                APP.showToast(R.string.no_storage);
                return;
            }
            notifyLoading(task.mBookId, task.mChapterId, task.type);
            if (!registerTask(task, false)) {
                hasTaskRegisted = true;
            }
        }

        // The enqueued tasks are saved to the DAO here. The DAO is written again only by later
        // updateTask calls.
        BatchDownloadTaskDao.getInstance().insertAll((ArrayList) enqueueList);

        // Called before observers are told. If a task is still running, startNextTask returns at
        // once and the new entries stay waiting.
        startNextTask();
        // Example: three tasks that are all already in the map leave the flag false, so observers
        // get onTasksDeferred. An empty list goes the same way. If at least one task was new, a
        // toast is shown when there are no observers; otherwise each observer gets onTasksEnqueued
        // with the full list.
        if (!enqueueList.isEmpty() && hasTaskRegisted) {
            if (mTaskEnqueueObservers.isEmpty()) {
                PluginRely.showToast(R.string.response_download_task_added);
            } else {
                for (TaskEnqueueObserver observer : mTaskEnqueueObservers) {
                    observer.onTasksEnqueued(enqueueList);
                }
            }
        } else {
            for (TaskEnqueueObserver observer : mTaskEnqueueObservers) {
                observer.onTasksDeferred(enqueueList);
            }
        }
    }

    /**
     * Passes needResetPregress to registerTask as reset. Every entry here already exists, so reset
     * true leaves each status untouched and only the onLoadTasker and onWait notifications fire.
     * Reset false puts every entry that is not running and not status 8 back to waiting.
     */
    private void restartAllTasks(boolean needResetPregress) {
        final int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                // Storage is rechecked for each task; returning here also skips startNextTask.
                if (StorageUtil.getAvailableSize(StorageUtil.getStoragePath()) <= 0) {
                    APP.showToast(R.string.no_storage);
                    return;
                }
                notifyLoading(task.mBookId, task.mChapterId, task.type);
                registerTask(task, needResetPregress);
            }
        }
        startNextTask();
    }

    /**
     * Does nothing when the map is empty. On a non-Wi-Fi connection without earlier consent, the
     * action run after confirmation always calls restartAllTasks(false), whatever
     * needResetPregress was.
     */
    public void restartDownloadListWithCheckNetwork(final boolean needResetPregress) {
        if (getNoneFinishTaskCount() == 0) {
            return;
        }
        final int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (netType != NET_TYPE_WIFI) {
            if (!mMobileDataAllowed) {
                runAfterNetworkCheck(new Runnable() {
                    @Override
                    public void run() {
                        restartAllTasks(false);
                    }
                });
            } else {
                restartAllTasks(needResetPregress);
            }
        } else {
            restartAllTasks(needResetPregress);
        }
    }

    /**
     * Single-chapter fee path. The names are stored in mPendingFeeInfo before the network check,
     * so the entry stays even when the method returns early. The task itself is not put in
     * mTaskMap here. The processor call uses tag "down" and value 5, and mFeeCallback registers
     * the task when the fee succeeds.
     */
    public void feeWithCheckNetwork(final DownloadTask task) {
        mPendingFeeInfo.put(task.mMediaFilePath, new Pair(task.mBookName, task.mChapterName));
        final int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (netType != NET_TYPE_WIFI) {
            if (!mMobileDataAllowed) {
                runAfterNetworkCheck(new Runnable() {
                    @Override
                    public void run() {
                        task.getProcessor().addTasks(false, task.mChapterId,
                                "down",
                                5, mFeeCallback);
                    }
                });
            } else {
                task.getProcessor().addTasks(false, task.mChapterId,
                        "down",
                        5, mFeeCallback);
            }
        } else {
            task.getProcessor().addTasks(false, task.mChapterId,
                    "down",
                    5, mFeeCallback);
        }
    }


    /**
     * Posts to the application handler. The dialog is shown only when the current activity is an
     * ActivityBase; otherwise nothing is shown and the action never runs. The one-element array
     * lets the anonymous listeners share the confirmed flag.
     */
    private void runAfterNetworkCheck(final Runnable action) {
        final boolean[] confirmed = {false};
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController()
                            .setListenerResult(new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int which, Object msg) {
                                    // Only event codes 12 and 11 are handled; any other code is
                                    // ignored.
                                    if (which == 12) {
                                        stopAllDownloads();
                                    } else if (which == 11) {
                                        confirmed[0] = true;
                                        // Consent is saved before the network check below, so it
                                        // stays set even if the network is now invalid and the
                                        // action is skipped.
                                        mMobileDataAllowed = true;
                                        int netState = Device.getNetType();
                                        if (netState == NET_TYPE_INVALID) {
                                            APP.showToast(R.string.reminder_update_fail);
                                            return;
                                        }
                                        if (action != null) {
                                            action.run();
                                        }
                                    }
                                }
                            });
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController()
                            .setDismissListener(new IDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog, Object obj) {
                                    // Closing the dialog without the 11 branch having set
                                    // confirmed[0] pauses every task in the queue.
                                    if (!confirmed[0]) {
                                        stopAllDownloads();
                                    }
                                }
                            });
                    ((ActivityBase) APP.getCurrActivity()).getAlertDialogController()
                            .showDialog(APP.getCurrActivity(),
                                    APP.getString(R.string.warn_network_not_wifi),
                                    APP.getString(R.string.ask_tital), "取消", "继续下载", true, true);
                }
            }
        });
    }


    /**
     * Sent after a successful batch fee, with no extras.
     */
    private void broadcastQueryAsset() {
        Intent intent = new Intent("action_batch_download_query_asset");
        ActionManager.sendBroadcast(intent);
    }

    private void broadcastAddBookshelf() {
        Intent intent = new Intent("action_batch_download_add_bookshelf");
        ActionManager.sendBroadcast(intent);
    }

    /**
     * Batch fee path. It returns before touching mPendingChapters when the network is invalid. The
     * processor is called with true, the chapter id list, an empty tag and 5, and reports to
     * mBatchFeeCallback.
     */
    public void multiFeeWithCheckNetwork(final BaseDownloadHelper task,
                                         final ArrayList<Integer> chapterIds,
                                         final List<ChapterBean> hbChapList) {
        final int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        // Appends rather than replaces, so two calls made before a result merge their chapters. If
        // the dialog is dismissed, these chapters stay here until a later batch callback clears
        // them.
        mPendingChapters.addAll(hbChapList);
        if (netType != NET_TYPE_WIFI) {
            if (!mMobileDataAllowed) {
                runAfterNetworkCheck(new Runnable() {
                    @Override
                    public void run() {
                        task.addTasks(true, chapterIds, "",
                                5, mBatchFeeCallback);
                    }
                });
            } else {
                task.addTasks(true, chapterIds, "",
                        5, mBatchFeeCallback);
            }
        } else {
            task.addTasks(true, chapterIds, "",
                    5, mBatchFeeCallback);
        }
    }

    /**
     * The new non-batch task enters the queue only after the fee succeeds, through mFeeCallback.
     */
    public void startDownloadWithCheckNetwork(int bookId, String bookName,
                                              int chapterId, String chapterName, int type) {

        DownloadTask task = new DownloadTask(bookId, bookName, chapterId, chapterName, type);
        task.isBatchTask = false;
        feeWithCheckNetwork(task);
    }

    /**
     * Unlike startDownloadWithCheckNetwork, this enqueues the task directly. startNextTask then
     * chooses, by whether mMediaUrl is empty, between starting the download and going through the
     * fee processor.
     */
    public void restartDownloadWithCheckNetwork(int bookId, String bookName,
                                                int chapterId, String chapterName, int type) {
        DownloadTask task = new DownloadTask(bookId, bookName, chapterId, chapterName, type);
        task.isBatchTask = false;
        ArrayList<DownloadTask> arrayList = new ArrayList<>(1);
        arrayList.add(task);
        startDownloadListWithCheckNetwork(arrayList);
    }

    /**
     * On the dialog path, enqueueTasks runs later from the dialog's event callback rather than in
     * this call.
     */
    public void startDownloadListWithCheckNetwork(final List<DownloadTask> tasks) {
        final int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (netType != NET_TYPE_WIFI) {
            if (!mMobileDataAllowed) {
                runAfterNetworkCheck(new Runnable() {
                    @Override
                    public void run() {
                        enqueueTasks(tasks);
                    }
                });
            } else {
                enqueueTasks(tasks);
            }
        } else {
            enqueueTasks(tasks);
        }
    }

    /**
     * @return 是否已存在被注册过
     */
    private boolean registerTask(DownloadTask task, boolean reset) {
        // A new entry always starts as waiting, whatever status the task object carried.
        boolean isExist = false;
        synchronized (mTaskMap) {
            if (!mTaskMap.containsKey(task.mMediaFilePath)) {
                task.mDownloadInfo.downloadStatus = Download.STATUS_WAIT;
                mTaskMap.put(task.mMediaFilePath, task);
            } else {
                // An existing entry is put back to waiting unless reset is true or its status is
                // 8 or 1 (running). Status 8 maps to LOADING_FEE in getDownloadStatus, so a task cancelled at the
                // fee step stays cancelled on a normal re-enqueue. Either way the caller is told
                // the task already existed.
                if (!reset && mTaskMap.get(task.mMediaFilePath).mDownloadInfo.downloadStatus != 8
                        && mTaskMap.get(task.mMediaFilePath).mDownloadInfo.downloadStatus != Download.STATUS_RUN) {
                    mTaskMap.get(task.mMediaFilePath).mDownloadInfo.downloadStatus = Download.STATUS_WAIT;
                }
                isExist = true;
            }
        }
        // Fires outside the lock and in both branches, so an existing running task still gets an
        // onWait call.
        notifyWait(task);
        return isExist;
    }

    /**
     * The map key is the chapter path from the path provider for this type. notifyStop is told
     * isStopAll true so it does not advance the queue itself; startNextTask runs here after the
     * lock is released.
     */
    public void stopDownload(int bookId, int chapterId, int type) {
        String localPath = DownloadTaskMigrator.getInstance().getPathProvider(type)
                .getChapterFilePath(String.valueOf(bookId), chapterId);
        synchronized (mTaskMap) {
            DownloadTask task = mTaskMap.get(localPath);
            if (task == null) {
                return;
            }
            task.pause();
            BatchDownloadTaskDao.getInstance().updateTask(task);
            notifyStop(task, true);
        }
        startNextTask();
    }


    /**
     * mCurrentTask is cleared first so a later startNextTask does not return early on it. Nothing
     * is started after the pause. The DAO is updated with updateAllStatus(2) rather than per task.
     */
    public void stopAllDownloads() {
        mCurrentTask = null;
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                task.pause();
                notifyStop(task, true);
            }
        }
        BatchDownloadTaskDao.getInstance().updateAllStatus(2);
    }


    /**
     * 清除正在队列中的任务
     */
    public void clearRunningTask(DownloadTask task) {
        // Pauses the instance stored in the map, which may be a different object than the argument
        // with the same path. The audio file and DAO row are deleted even when the task was not in
        // the map.
        synchronized (mTaskMap) {
            if (mTaskMap.containsKey(task.mMediaFilePath)) {
                mTaskMap.get(task.mMediaFilePath).pause();
                mTaskMap.remove(task.mMediaFilePath);
            }
        }
        DownloadTaskMigrator.getInstance().getFileManager(task.type)
                .deleteAudio(String.valueOf(task.mBookId), task.mChapterId);
        BatchDownloadTaskDao.getInstance().deleteTask(task);
        startNextTask();
        for (TaskEnqueueObserver observer : mTaskEnqueueObservers) {
            observer.onTaskCleared(task.mBookId, task.mChapterId);
        }
    }

    /**
     * Observers get a copy of the map values taken before the clear. This path does not call
     * startNextTask.
     */
    public void clearAllRunningTasks() {
        for (TaskEnqueueObserver observer : mTaskEnqueueObservers) {
            observer.onTasksCleared(new ArrayList<DownloadTask>(mTaskMap.values()));
        }
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                task.pause();
                DownloadTaskMigrator.getInstance().getFileManager(task.type)
                        .deleteAudio(String.valueOf(task.mBookId), task.mChapterId);
            }
            mTaskMap.clear();
        }
        BatchDownloadTaskDao.getInstance().deleteAllTasks();
    }


    /**
     * Fires onLoadTasker before the task is registered, so listeners hear of a task even when
     * enqueueing later stops for lack of storage.
     */
    private void notifyLoading(int bookId, int chapterId, int type) {
        for (PluginRely.OnDownloadStateChangedListener listener : mDownloadListeners) {
            listener.onLoadTasker(bookId, chapterId);
        }
    }

    private void notifyStart(DownloadTask task) {
        if (task == null) {
            return;
        }
        for (PluginRely.OnDownloadStateChangedListener listener : mDownloadListeners) {
            listener.onStart(task.mBookId, task.mChapterId);
        }
    }

    /**
     * Runs when a download completes. The entry is removed from the map first, so the
     * startNextTask at the end cannot pick it again. Listeners get onCompleted only from the async
     * album-info callback, through onDone or onFinished, so the next task may already be started
     * before completion is reported. recordAlbumPlay runs only when the processor exists and
     * isDownloaded2 is false.
     */
    private void removeTask(final DownloadTask task) {
        synchronized (mTaskMap) {
            mTaskMap.remove(task.mMediaFilePath);
        }
        DownloadTaskMigrator.getInstance().getFileManager(task.type)
                .readAlbumInfoAsync(String.valueOf(task.mBookId), new CompletionCallback() {

                    @Override
                    public void onDone() {
                        for (PluginRely.OnDownloadStateChangedListener listener : mDownloadListeners) {
                            listener.onCompleted(task.mBookId, task.mChapterId);
                        }
                    }

                    @Override
                    public void onFinished() {
                        for (PluginRely.OnDownloadStateChangedListener listener : mDownloadListeners) {
                            listener.onCompleted(task.mBookId, task.mChapterId);
                        }
                    }
                });
        BatchDownloadTaskDao.getInstance().deleteTask(task);
        if (task.getProcessor() != null
                && !task.getProcessor().isDownloaded2(task.mBookId, task.type)) {
            task.getProcessor().recordAlbumPlay(task.mBookId, task.mBookName, task.type,"");
        }
        BatchDownloadTaskDao.getInstance().deleteTask(task);
        startNextTask();
    }

    /**
     * Runs legacy-data migration for file managers of types 26 and 27, then migrates download
     * tasks; init calls this before reading the DAO.
     */
    private void clearCachedRecords() {
        DownloadTaskMigrator.getInstance().getFileManager(26).migrateLegacyData();
        DownloadTaskMigrator.getInstance().getFileManager(27).migrateLegacyData();
        DownloadTaskMigrator.getInstance().migrateDownloadTasks();
    }


    /**
     * Running, waiting or -2 counts as active. Example: a map holding one task with status 8 and
     * one with -1 returns true, and so does an empty map.
     */
    public boolean isNoRunningTasks() {
        synchronized (mTaskMap) {
            if (mTaskMap.isEmpty()) {
                return true;
            } else {
                for (Map.Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                    DownloadTask task = entry.getValue();
                    if (task.mDownloadInfo.downloadStatus == Download.STATUS_RUN
                            || task.mDownloadInfo.downloadStatus == Download.STATUS_WAIT
                            || task.mDownloadInfo.downloadStatus == -2) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Writes the task to the DAO on every progress callback. The percent is truncated to an int: a
     * progress of 0.456 gives 45.
     */
    private void notifyProgress(DownloadTask task) {
        BatchDownloadTaskDao.getInstance().updateTask(task);
        for (PluginRely.OnDownloadStateChangedListener listener : mDownloadListeners) {
            if (task.mDownloadInfo != null) {
                listener.onProgressChanged(task.mBookId, task.mChapterId,
                        (int) (task.mDownloadInfo.getDownloadProgress() * 100.0));
            }
        }
    }

    /**
     * The key comes from the chapter path for the given type. If no task matches, nothing is
     * written, but listeners still get onError. Status -1 maps to ERROR in getDownloadStatus.
     * Because the failed task is no longer running, startNextTask can move on.
     */
    private void notifyError(int bookId, int chapterId, int type, Exception e) {
        synchronized (mTaskMap) {
            String taskKey = buildTaskKey(bookId, chapterId, type);
            DownloadTask task = mTaskMap.get(taskKey);
            if (task != null) {
                task.mDownloadInfo.downloadStatus = -1;
                BatchDownloadTaskDao.getInstance().updateTask(task);
            }
        }
        for (PluginRely.OnDownloadStateChangedListener listener : mDownloadListeners) {
            listener.onError(bookId, chapterId, e);
        }
        startNextTask();
    }

    /**
     * Any exception, including one thrown by a listener, is logged and ends the method, so
     * startNextTask is skipped in that case.
     */
    private void markFeeCancelled(int bookId, int chapterId, int type) {
        try {
            synchronized (mTaskMap) {
                String taskKey = buildTaskKey(bookId, chapterId, type);
                DownloadTask task = mTaskMap.get(taskKey);
                if (task != null) {
                    task.mDownloadInfo.downloadStatus = 8;
                    BatchDownloadTaskDao.getInstance().updateTask(task);
                }
            }
            for (PluginRely.OnDownloadStateChangedListener listener : mDownloadListeners) {
                listener.onCancelFee(bookId, chapterId);
            }
            startNextTask();
        } catch (Exception e) {
            LOG.E(logTag, "onFeeCancel " + e.getMessage());
        }
    }

    /**
     * Each chapter is looked up under its own lock. An exception stops the loop, but startNextTask
     * still runs because it sits outside the try. A null list returns without advancing the queue.
     */
    private void markFeeCancelledBatch(int bookId, List<Integer> chapters, int type) {
        if (chapters == null) {
            return;
        }
        try {
            for (int chapId : chapters) {
                String taskKey = buildTaskKey(bookId, chapId, type);
                synchronized (mTaskMap) {
                    DownloadTask task = mTaskMap.get(taskKey);
                    if (task != null) {
                        task.mDownloadInfo.downloadStatus = 8;
                        BatchDownloadTaskDao.getInstance().updateTask(task);
                    }
                }
                for (PluginRely.OnDownloadStateChangedListener listener : mDownloadListeners) {
                    listener.onCancelFee(bookId, chapId);
                }
            }
        } catch (Exception e) {
            LOG.E(logTag, "onFeeCancel " + e.getMessage());
        }
        startNextTask();
    }

    /**
     * Only a false isStopAll advances the queue; both callers in this class pass true.
     */
    private void notifyStop(DownloadTask task, boolean isStopAll) {
        for (PluginRely.OnDownloadStateChangedListener listener : mDownloadListeners) {
            listener.onStop(task.mBookId, task.mChapterId);
        }
        if (!isStopAll) { // 暂停全部队列不触发下一任务
            startNextTask();
        }
    }

    private void notifyWait(DownloadTask task) {
        for (PluginRely.OnDownloadStateChangedListener listener : mDownloadListeners) {
            listener.onWait(task.mBookId, task.mChapterId);
        }
    }

    /**
     * The total size is recorded once, while the stored size is still 0. It is copied from the
     * callback task's download info into the instance held in the map.
     */
    private void updateFileSize(DownloadTask task) {
        synchronized (mTaskMap) {
            DownloadTask t = mTaskMap.get(task.mMediaFilePath);
            if (t != null && t.mFileSize == 0) {
                t.mFileSize = task.mDownloadInfo.fileTotalSize;
                BatchDownloadTaskDao.getInstance().updateTask(t);
            }
        }
    }

    /**
     * Returns while the current task is still running, which keeps at most one download active.
     * Otherwise it scans in LinkedHashMap insertion order. Example: A paused, B waiting, C waiting
     * gives B. A task with a URL starts downloading. One without goes to the fee processor with 6
     * for batch tasks or 5 otherwise, and mFeeCallback later fills in the URL.
     */
    private void startNextTask() {
        if (mCurrentTask != null
                && mCurrentTask.mDownloadInfo.downloadStatus == Download.STATUS_RUN) {
            return;
        }
        // Reset before the scan, so when nothing is waiting the current task ends up null.
        mCurrentTask = null;
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                if (task != null
                        && task.mDownloadInfo.downloadStatus == Download.STATUS_WAIT) {
                    mCurrentTask = task;
                    break;
                }
            }
        }
        if (mCurrentTask != null) {
            if (!TextUtils.isEmpty(mCurrentTask.mMediaUrl)) {
                mCurrentTask.start(mTaskListener);
            } else {
                mCurrentTask.getProcessor()
                        .addTasks(false, mCurrentTask.mChapterId, "down",
                                mCurrentTask.isBatchTask ? 6 : 5, mFeeCallback);
            }
            notifyStart(mCurrentTask);
        }
    }

    /**
     * A file already on disk gives FINISH even if a stale map entry says otherwise. Otherwise the
     * stored status is translated, and -2 and unknown values give DEFAULT.
     */
    public synchronized DownloadStatus getDownloadStatus(int bookId, int chapterId, int type) {
        String localPath = DownloadTaskMigrator.getInstance().getPathProvider(type)
                .getChapterFilePath(String.valueOf(bookId), chapterId);
        if (FILE.isExist(localPath)) {
            return DownloadStatus.FINISH;
        }
        synchronized (mTaskMap) {
            DownloadTask task = mTaskMap.get(localPath);
            if (task == null) {
                return DownloadStatus.DEFAULT;
            } else {
                if (task.mDownloadInfo.downloadStatus == Download.STATUS_RUN) {
                    return DownloadStatus.RUN;
                } else if (task.mDownloadInfo.downloadStatus == Download.STATUS_WAIT) {
                    return DownloadStatus.WAIT;
                } else if (task.mDownloadInfo.downloadStatus == Download.STATUS_PAUSE
                        || task.mDownloadInfo.downloadStatus == Download.STATUS_STOP) {
                    return DownloadStatus.STOP;
                } else if (task.mDownloadInfo.downloadStatus == -1) {
                    return DownloadStatus.ERROR;
                } else if (task.mDownloadInfo.downloadStatus == Download.STATUS_FINISH) {
                    return DownloadStatus.FINISH;
                } else if (task.mDownloadInfo.downloadStatus == -2) {
                    return DownloadStatus.DEFAULT;
                } else if (task.mDownloadInfo.downloadStatus == 8) {
                    return DownloadStatus.LOADING_FEE;
                } else {
                    return DownloadStatus.DEFAULT;
                }
            }
        }
    }

    /**
     * Returns the type of the first entry matching book and chapter, in insertion order, or -1
     * when none matches.
     */
    private int findTaskType(int bookId, int chapterId) {
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                if (task.mBookId == bookId && task.mChapterId == chapterId) {
                    return task.type;
                }
            }
            return -1;
        }
    }

    /**
     * Returns an empty string if the path provider throws, so callers find no task and skip the
     * update.
     */
    private String buildTaskKey(int bookId, int chapterId, int type) {
        try {
            return DownloadTaskMigrator.getInstance().getPathProvider(type)
                    .getChapterFilePath(String.valueOf(bookId), chapterId);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Compares the size of the path plus ".tmp" with the stored mFileSize. Example: 3,000,000 of
     * 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. The result is on a 0–100 scale, not a
     * fraction. A zero stored size returns 0 before the division.
     */
    @Deprecated
    public float getDownloadPercent(int bookId, int chapterId) {
        int type = findTaskType(bookId, chapterId);
        if (type == -1) {
            return 0;
        }
        String localPath = DownloadTaskMigrator.getInstance().getPathProvider(type)
                .getChapterFilePath(String.valueOf(bookId), chapterId);
        synchronized (mTaskMap) {
            if (mTaskMap.get(localPath) == null) {
                return 0;
            }
            long fileSize = mTaskMap.get(localPath).mFileSize;
            File f = new File(localPath + ".tmp");
            long currentSize = f.length();
            if (fileSize == 0) {
                return 0;
            }
            return (int) (currentSize * 100L / fileSize);
        }
    }

    /**
     * Returns "current/total" formatted by Util.fileSizeToM. The current size comes from
     * mDownloadInfo, not the temp file. The result is empty when no entry matches or the total
     * size is still 0.
     */
    @Deprecated
    public String getDownloadProgress(int bookId, int chapterId) {
        int type = findTaskType(bookId, chapterId);
        if (type == -1) {
            return "";
        }
        String localPath = DownloadTaskMigrator.getInstance().getPathProvider(type)
                .getChapterFilePath(String.valueOf(bookId), chapterId);
        synchronized (mTaskMap) {
            DownloadTask task = mTaskMap.get(localPath);
            if (task == null) {
                return "";
            }

            long fileTotalSize = task.mFileSize;
            long fileCurrentSize = 0;
            if (task.mDownloadInfo != null) {
                fileCurrentSize = task.mDownloadInfo.fileCurrSize;
            }
            if (fileTotalSize == 0) {
                return "";
            }
            return Util.fileSizeToM(fileCurrentSize) + "/" + Util.fileSizeToM(fileTotalSize);
        }
    }


    /**
     * Set semantics make a repeat registration of the same listener a no-op.
     */
    public void addDownloadObserver(PluginRely.OnDownloadStateChangedListener listener) {
        mDownloadListeners.add(listener);
    }

    public void removeDownloadObserver(PluginRely.OnDownloadStateChangedListener listener) {
        mDownloadListeners.remove(listener);
    }


    /**
     * Set semantics make a repeat registration of the same observer a no-op.
     */
    public void addTaskEnqueuObserver(TaskEnqueueObserver listener) {
        mTaskEnqueueObservers.add(listener);
    }

    public void removeTaskEnqueuObserver(TaskEnqueueObserver listener) {
        mTaskEnqueueObservers.remove(listener);
    }


    /**
     * Counts every entry, including paused, failed and status 8 ones; finished tasks are gone
     * because removeTask deletes them.
     */
    public synchronized int getNoneFinishTaskCount() {
        return mTaskMap.size();
    }


    /**
     * Linear search that also matches type, unlike findTaskType.
     */
    public DownloadTask getDownloadTask(int bookId, int chapterId, int type) {
        synchronized (mTaskMap) {
            for (Map.Entry<String, DownloadTask> entry : mTaskMap.entrySet()) {
                if (entry.getValue().mBookId == bookId
                        && entry.getValue().mChapterId == chapterId
                        && entry.getValue().type == type) {
                    return entry.getValue();
                }
            }
            return null;
        }
    }

    /**
     * Loads from the DAO only while the map is empty. Load failures are logged and the map is
     * returned as it stands. The live map is returned, which the rest of this class guards with
     * synchronized(mTaskMap).
     */
    public synchronized Map<String, DownloadTask> getDownloadTask() {
        try {
            if (mTaskMap.isEmpty()) {
                List<DownloadTask> list = BatchDownloadTaskDao.getInstance().queryAllTasks();
                if (list != null) {
                    synchronized (mTaskMap) {
                        for (DownloadTask task : list) {
                            mTaskMap.put(task.mMediaFilePath, task);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.E(logTag, "加载下载列表失败 " + e.getMessage());
        }
        return mTaskMap;
    }

    /**
     * Any exception from the file manager gives false.
     */
    public boolean isDownloaded(int bookId, int chapterId, int type) {
        try {
            return DownloadTaskMigrator.getInstance().getFileManager(type)
                    .isAudioDownloaded(bookId, chapterId);
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    /**
     * Checks by chapter path only; a task's status does not matter.
     */
    public synchronized boolean isTaskExist(int bookId, int chapterId, int type) {
        String localFile = DownloadTaskMigrator.getInstance().getPathProvider(type)
                .getChapterFilePath(String.valueOf(bookId), chapterId);
        return mTaskMap.containsKey(localFile);
    }

    /**
     * Only drops the singleton reference. Tasks, listeners and running downloads held by the old
     * instance are untouched, and mMobileDataAllowed stays as it was.
     */
    public void exit() {
        sInstance = null;
    }

    /**
     * Migrates legacy data, reloads stored tasks and resumes a stored running task that has a URL.
     * If any task is still active, it schedules a network-checked restart after 5 seconds. Finally
     * it removes tasks whose path contains "/ting" but lies outside the base directory of type 26:
     * each is paused, dropped from the map, and has its audio and DAO row deleted. Exceptions are
     * logged.
     */
    public void init() {
        try {
            clearCachedRecords();
            List<DownloadTask> list = BatchDownloadTaskDao.getInstance().queryAllTasks();
            if (list != null) {
                for (DownloadTask task : list) {
                    synchronized (mTaskMap) {
                        mTaskMap.put(task.mMediaFilePath, task);
                    }
                    // If several stored tasks were running, the last one read becomes
                    // mCurrentTask.
                    if (task.mDownloadInfo.downloadStatus == Download.STATUS_RUN) {
                        mCurrentTask = task;
                        if (!mCurrentTask.isRunning() && !TextUtils.isEmpty(mCurrentTask.mMediaUrl)) {
                            mCurrentTask.start(mTaskListener);
                        }
                    }
                }
            }
            // The restart passes true, so on Wi-Fi or with earlier consent registerTask keeps each
            // stored status; after a fresh confirmation, restartAllTasks(false) runs instead.
            if (!mTaskMap.isEmpty() && !isNoRunningTasks()) {
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartDownloadListWithCheckNetwork(true);
                    }
                }, 5 * 1000);
            }
            if (!mTaskMap.isEmpty()) {
                String newFileRootPath = DownloadTaskMigrator.getInstance().getPathProvider(26).getBaseDir();
                List<DownloadTask> taskList = new ArrayList<>();
                // Matches are first collected into a list, because removing entries while
                // iterating the key set would throw ConcurrentModificationException.
                Set<String> keys = mTaskMap.keySet();
                for (String key : keys) {
                    DownloadTask task = mTaskMap.get(key);
                    if (task != null
                            && task.mMediaFilePath != null
                            && task.mMediaFilePath.contains("/ting")
                            && !task.mMediaFilePath.startsWith(newFileRootPath)) {
                        taskList.add(task);
                    }
                }
                if (taskList.isEmpty()) {
                    return;
                }
                for (DownloadTask task : taskList) {
                    synchronized (mTaskMap) {
                        if (mTaskMap.containsKey(task.mMediaFilePath)) {
                            mTaskMap.get(task.mMediaFilePath).pause();
                            mTaskMap.remove(task.mMediaFilePath);
                        }
                        DownloadTaskMigrator.getInstance().getFileManager(task.type)
                                .deleteAudio(String.valueOf(task.mBookId), task.mChapterId);
                        BatchDownloadTaskDao.getInstance().deleteTask(task);
                    }
                }
            }
        } catch (Exception e) {
            LOG.E(logTag, "init Exception " + e.getMessage());
            LOG.e(e);
        }
    }

    /**
     * Handles single-chapter fee results. The chapter is the first id in chapterIds, or 0 when
     * that list is null. The type argument is taken from state.errorCode.
     */
    private FeeActionListener<AudioRequestState> mFeeCallback =
            new FeeActionListener() {

                @Override
                public void onActionCancel(Object actionVo) {
                    final AudioRequestState state = (AudioRequestState) actionVo;
                    markFeeCancelled(state.bookId,
                            state.chapterIds != null ? state.chapterIds.get(0) : 0, state.errorCode);
                }

                @Override
                public void onActionFailed(Object actionVo) {
                    final AudioRequestState state = (AudioRequestState) actionVo;
                    notifyError(state.bookId, state.chapterIds != null ? state.chapterIds.get(0) : 0,
                            state.errorCode, state.error);
                }

                @Override
                public void onActionSuccess(Object actionVo) {
                    final AudioRequestState state = (AudioRequestState) actionVo;
                    try {
                        // The key is built the same way notifyError builds it, from book, first
                        // chapter and type.
                        String taskKey = buildTaskKey(state.bookId,
                                state.chapterIds != null ? state.chapterIds.get(0) : 0,
                                state.errorCode);
                        synchronized (mTaskMap) {
                            DownloadTask task = mTaskMap.get(taskKey);
                            // With no map entry and no chapter ids there is nothing to update.
                            if (task == null && state.chapterIds == null) {
                                return;
                            }
                            // Rebuilds a task that feeWithCheckNetwork started outside the queue,
                            // from the stored names. registerTask takes the lock again, which Java
                            // allows because monitors are reentrant, and adds the task as waiting.
                            if (task == null && mPendingFeeInfo.get(taskKey) != null) {
                                task = new DownloadTask(state.bookId,
                                        mPendingFeeInfo.get(taskKey).first,
                                        state.chapterIds.get(0),
                                        mPendingFeeInfo.get(taskKey).second, state.errorCode);
                                task.mDownloadInfo.downloadStatus = Download.STATUS_WAIT;
                                task.mStatus = DownloadStatus.WAIT;
                                task.mMediaUrl = state.mediaUrl;
                                task.mMediaToken = state.token;
                                registerTask(task, false);
                            }
                            if (task == null) {
                                return;
                            }
                            // New or existing, the task becomes waiting with the returned URL and
                            // token, fires onWait again and is saved. The current task starts
                            // directly; otherwise startNextTask runs it only if nothing is running
                            // and it is the first waiting entry.
                            task.mDownloadInfo.downloadStatus = Download.STATUS_WAIT;
                            task.mStatus = DownloadStatus.WAIT;
                            task.mMediaUrl = state.mediaUrl;
                            task.mMediaToken = state.token;
                            notifyWait(task);
                            BatchDownloadTaskDao.getInstance().updateTask(task);
                            if (task == mCurrentTask) {
                                task.start(mTaskListener);
                            } else {
                                startNextTask();
                            }
                        }
                    } catch (Exception e) {
                        LOG.E(logTag, "onActionSuccess " + e.getMessage());
                    }
                }
            };

    /**
     * Handles batch fee results. Cancel marks every returned chapter with status 8 and drops the
     * pending chapters.
     */
    private FeeActionListener<AudioRequestState> mBatchFeeCallback =
            new FeeActionListener() {

                @Override
                public void onActionCancel(Object actionVo) {
                    final AudioRequestState state = (AudioRequestState) actionVo;
                    markFeeCancelledBatch(state.bookId, state.chapterIds, state.errorCode);
                    mPendingChapters.clear();
                }

                @SuppressWarnings("unchecked")
                @Override
                public void onActionSuccess(Object actionVo) {
                    final AudioRequestState state = (AudioRequestState) actionVo;

                    // Both broadcasts go out before the checks below, so they are sent even when
                    // nothing gets queued.
                    broadcastQueryAsset();

                    broadcastAddBookshelf();

                    if (mPendingChapters.isEmpty()) {
                        return;
                    }
                    if (state == null) {
                        return;
                    }

                    List<DownloadTask> tasks = new ArrayList<DownloadTask>();

                    DownloadTask item;
                    // A pending chapter gets canDownload set when its id appears in the returned
                    // ids. It becomes a task only if canDownload is true and mCheckStatus is 1.
                    // Example: pending 10, 11, 12 and returned 10, 12 give tasks for 10 and 12,
                    // unless 11 already had canDownload set.
                    for (ChapterBean chap : mPendingChapters) {
                        for (int chapId : state.chapterIds) {
                            if (chap.mChapterId == chapId) {
                                chap.canDownload = true;
                                break;
                            }
                        }
                        if (!chap.canDownload || chap.mCheckStatus != 1) {
                            continue;
                        }
                        item = new DownloadTask(chap.mBookId, chap.mBookName,
                                chap.mChapterId, chap.mChapterName, state.errorCode);
                        item.type = state.errorCode;
                        tasks.add(item);
                    }

                    // The toast depends on FeeManager.isAutoOrderBook. Pending chapters are
                    // cleared before queueing, so an enqueue delayed by the dialog cannot see them
                    // again. An empty list still reaches enqueueTasks, which reports it through
                    // onTasksDeferred.
                    if ((state != null && !tasks.isEmpty())) {
                        if (FeeManager.isAutoOrderBook(state.bookId)) {
                            PluginRely.showToast(R.string.response_download_fee_sync_added);
                        } else {
                            PluginRely.showToast(R.string.response_download_task_added);
                        }
                    }
                    mPendingChapters.clear();
                    startDownloadListWithCheckNetwork(tasks);
                }

                @Override
                public void onActionFailed(Object actionVo) {
                    // The error is reported for the first chapter with type fixed at 27, not taken
                    // from state.errorCode as in the other handlers.
                    LOG.E(logTag, "onActionFailed");
                    final AudioRequestState state = (AudioRequestState) actionVo;
                    notifyError(state.bookId, state.chapterIds != null ? state.chapterIds.get(0) : 0,
                            27, state.error);
                    mPendingChapters.clear();
                }
            };

    /**
     * Links DownloadTask events to the queue: completion removes the task and advances, size and
     * progress update and save it, and errors mark it -1 and advance.
     */
    private DownloadCallback mTaskListener = new DownloadCallback() {

        @Override
        public void onDownloadComplete(DownloadTask task) {
            removeTask(task);
        }

        @Override
        public void onFileSizeObtained(DownloadTask task) {
            updateFileSize(task);
        }

        @Override
        public void onProgressUpdate(DownloadTask task) {
            notifyProgress(task);
        }

        @Override
        public void onDownloadError(int bookId, int chapterId, int type, Exception e) {
            notifyError(bookId, chapterId, type, e);
        }
    };

    /**
     * Receives queue-level events. onTasksEnqueued fires when a list held at least one new task
     * and onTasksDeferred otherwise. onTaskCleared fires per single clear, and onTasksCleared gets
     * a copy made before everything is cleared.
     */
    public interface TaskEnqueueObserver {

        void onTaskCleared(int bookId, int chapterId);

        void onTasksCleared(ArrayList<DownloadTask> tasks);

        void onTasksEnqueued(List<DownloadTask> tasks);

        void onTasksDeferred(List<DownloadTask> tasks);
    }


    /**
     * Passed to readAlbumInfoAsync in removeTask, where both methods send the same onCompleted to
     * listeners.
     */
    public interface CompletionCallback {
        void onDone();

        void onFinished();
    }

}
