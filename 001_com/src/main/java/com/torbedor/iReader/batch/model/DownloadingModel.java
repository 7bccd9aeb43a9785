/*
 * An abstract contract for a running-downloads list. A subclass loads the tasks and reports them
 * with their count through IDownloadingListener, and pushes per-chapter status changes through
 * updateItem. It starts, stops, restarts or clears tasks on request. onResume, onPause and
 * onDestroy do nothing here, so a subclass overrides them only when it has something to register
 * or release.
 */
package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * The data of a "downloading" list (audio chapters or comic chapters): the running tasks, and
 * starting, stopping and clearing them.
 */
public abstract class DownloadingModel<T> {

    /** Results and task changes of a downloading-list model. */
    public interface IDownloadingListener<T> {
        void onLoadDownloadingList(List<T> downloadingList, int numberOfTasks);

        void onLoadIngListFailed();

        void updateItem(int bookId, int chapterId, int status);

        void onAllFilesDeleted();
    }

    public abstract void loadDownloadingList();

    public abstract boolean isNoRunningTasks();

    public abstract int getNoneFinishTaskCount();

    public abstract void loadFee(T data);

    public abstract void onClearDownload(T data);

    public abstract void clearAllRunningTasks();

    public abstract void restartDownload(T data);

    public abstract void stopDownload(T data);

    public abstract void onStartAllTasks();

    public abstract void onPauseAllTasks();

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
