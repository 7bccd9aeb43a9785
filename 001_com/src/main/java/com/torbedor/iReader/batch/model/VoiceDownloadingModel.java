/*
 * Shows the batch downloader's in-progress chapter tasks to a listener. loadDownloadingList copies
 * each DownloadTask into a ChapterBean, registers a state observer and posts the list to the
 * listener. The observer turns each download event into a numeric status for listener.updateItem.
 * The remaining methods delegate to BatchDownloaderManager; onResume and onPause resume or pause
 * every task's processor. The observer is registered in loadDownloadingList and removed only in
 * onDestroy, so the two calls belong together.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadTask;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class VoiceDownloadingModel extends DownloadingModel<ChapterBean> {
    public static final String TAG = "VoiceDownloadingModel";
    private IDownloadingListener listener;
    /**
     * Maps each event to a status code: start and loadTasker send -2, progress 1, error -1,
     * completed 4, stop 2, wait 3, cancelFee 8. The progress value itself is not passed on, only
     * the code 1. Each call is skipped when the listener is null.
     */
    private PluginRely.OnDownloadStateChangedListener downloadStateListener = new PluginRely.OnDownloadStateChangedListener() {

        @Override
        public void onStart(int bookID, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookID, chapterId, -2);
            }
        }

        @Override
        public void onProgressChanged(int bookID, int chapterId, int progress) {
            if (listener != null) {
                listener.updateItem(bookID, chapterId, 1);
            }
        }

        @Override
        public void onError(int bookID, int chapterId, Exception e) {
            if (listener != null) {
                listener.updateItem(bookID, chapterId, -1);
            }
        }

        @Override
        public void onCompleted(int bookID, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookID, chapterId, 4);
            }
        }

        @Override
        public void onStop(int bookID, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookID, chapterId, 2);
            }
        }

        @Override
        public void onWait(int bookID, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookID, chapterId, 3);
            }
        }

        @Override
        public void onCancelFee(int bookID, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookID, chapterId, 8);
            }
        }

        @Override
        public void onLoadTasker(int bookID, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookID, chapterId, -2);
            }
        }
    };
    /**
     * Cached manager used by the observer registration, the lifecycle methods and the single-task
     * actions.
     */
    private BatchDownloaderManager downloaderManager;

    public VoiceDownloadingModel(IDownloadingListener listener) {
        this.listener = listener;
        downloaderManager = BatchDownloaderManager.instance();
    }

    @Override
    public void loadDownloadingList() {
        // A snapshot is taken: later state changes reach the listener only through the observer,
        // not through these beans.
        Map<String, DownloadTask> downloadTasks = BatchDownloaderManager.instance().getDownloadTask();
        final List<ChapterBean> beans = new ArrayList<ChapterBean>();
        DownloadTask task;
        ChapterBean bean;
        Set<Entry<String, DownloadTask>> downloadTaskSet = downloadTasks.entrySet();
        Iterator<Map.Entry<String, DownloadTask>> itr = downloadTaskSet.iterator();
        while (itr.hasNext()) {
            Map.Entry<String, DownloadTask> mapElement = itr.next();
            task = mapElement.getValue();
            bean = new ChapterBean();
            bean.mBookId = task.mBookId;
            bean.mChapterId = task.mChapterId;
            bean.mBookName = task.mBookName;
            bean.mChapterName = task.mChapterName;
            bean.mType = task.type;
            // Status comes from the task's download info, while progress is read from the task
            // itself.
            bean.downloadStatus = task.mDownloadInfo.downloadStatus;
            bean.mProgress = task.mProgress;
            beans.add(bean);
        }
        //需要维护此监听
        downloaderManager.addDownloadObserver(downloadStateListener);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The list is always reported with type 27, although each bean keeps its own task
                // type.
                listener.onLoadDownloadingList(beans, 27);
            }
        });
    }

    @Override
    public boolean isNoRunningTasks() {
        return BatchDownloaderManager.instance().isNoRunningTasks();
    }

    @Override
    public int getNoneFinishTaskCount() {
        return BatchDownloaderManager.instance().getNoneFinishTaskCount();
    }

    @Override
    public void onClearDownload(ChapterBean bean) {
        if (bean == null) {
            return;
        }
        // A new DownloadTask is built from the bean's fields to name the task to clear; the
        // existing task object is not looked up, unlike in loadFee.
        DownloadTask task = new DownloadTask(bean.mBookId, bean.mBookName, bean.mChapterId, bean.mChapterName, bean.mType);
        BatchDownloaderManager.instance().clearRunningTask(task);
    }

    @Override
    public void clearAllRunningTasks() {
        // Clearing runs on a new thread, and the listener is told on the handler once it returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BatchDownloaderManager.instance().clearAllRunningTasks();
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAllFilesDeleted();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        if (downloaderManager.getDownloadTask() != null) {
            Set<Entry<String, DownloadTask>> set = downloaderManager.getDownloadTask().entrySet();
            Iterator<Entry<String, DownloadTask>> it = set.iterator();
            DownloadTask task;
            Entry<String, DownloadTask> entry;
            while (it.hasNext()) {
                entry = it.next();
                task = entry.getValue();
                // Tasks without a processor are skipped.
                if (task != null && task.getProcessor() != null) {
                    task.getProcessor().resumeDownload();
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (downloaderManager.getDownloadTask() != null) {
            Set<Entry<String, DownloadTask>> set = downloaderManager.getDownloadTask().entrySet();
            Iterator<Entry<String, DownloadTask>> it = set.iterator();
            DownloadTask task;
            Entry<String, DownloadTask> entry;
            while (it.hasNext()) {
                entry = it.next();
                task = entry.getValue();
                if (task != null && task.getProcessor() != null) {
                    task.getProcessor().pauseDownload();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Without this, the manager keeps a reference to the observer, and through it to the
        // listener, after the screen is gone.
        downloaderManager.removeDownloadObserver(downloadStateListener);
    }

    @Override
    public void restartDownload(ChapterBean bean) {
        if (bean == null) {
            return;
        }
        // Restart goes through the manager's network-checking path, using the bean's identifying
        // fields.
        downloaderManager.restartDownloadWithCheckNetwork(bean.mBookId, bean.mBookName, bean.mChapterId, bean.mChapterName, bean.mType);
    }

    @Override
    public void loadFee(ChapterBean bean) {
        if (bean == null) {
            return;
        }
        DownloadTask task = BatchDownloaderManager.instance().getDownloadTask(bean.mBookId, bean.mChapterId, bean.mType);
        // A bean with no matching task in the manager is ignored with no callback.
        if (task != null) {
            downloaderManager.feeWithCheckNetwork(task);
        }
    }

    @Override
    public void stopDownload(ChapterBean bean) {
        if (bean == null) {
            return;
        }
        downloaderManager.stopDownload(bean.mBookId, bean.mChapterId, bean.mType);
    }

    @Override
    public void onStartAllTasks() {
        // Restarts the manager's whole download list through its network check.
        BatchDownloaderManager.instance().restartDownloadListWithCheckNetwork(false);
    }

    @Override
    public void onPauseAllTasks() {
        BatchDownloaderManager.instance().stopAllDownloads();
    }
}
