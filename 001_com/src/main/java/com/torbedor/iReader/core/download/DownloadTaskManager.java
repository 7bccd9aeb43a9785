/*
 * Keeps a registry of Download tasks keyed by file path and forwards start, pause, wait, save and
 * cancel calls to the task registered under a key. Unknown keys are ignored, and status queries
 * return false, zero or null. Only one task may download at a time. toggleTaskStatus and
 * startNextWaitingTask check the running count before they start a task; otherwise they put it in
 * the waiting state. The map does not exist until initTaskMap runs, and each method first checks
 * for that.
 */
package com.torbedor.iReader.core.download;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.LOG;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTaskManager {

    /**
     * Keyed by each task's filePathName, and null until initTaskMap is called.
     */
    private ConcurrentHashMap<String, Download> tasks;

    /**
     * True only while pauseAllTasks runs, so a startNextWaitingTask call made meanwhile returns
     * without starting anything.
     */
    private boolean pausingAll;

    public DownloadTaskManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Calling it again keeps the existing map and its tasks.
     */
    public void initTaskMap() {
        if (tasks == null) {
            tasks = new ConcurrentHashMap<String, Download>();
            pausingAll = false;
        }
    }

    /**
     * A task whose path is already registered replaces the old entry; the old task is not
     * cancelled.
     */
    public synchronized boolean addTask(Download task) {
        if (task != null && task.mDownloadInfo != null && task.mDownloadInfo.filePathName != null
                && tasks != null) {
            tasks.put(task.mDownloadInfo.filePathName, task);
            return true;
        }
        return false;
    }

    public void setTaskUrl(String key, String url) {
        Download task = getTask(key);
        if (task == null) {
            return;
        }
        task.setURL(url);
    }

    public void startTask(String key) {
        Download task = getTask(key);
        if (task == null) {
            return;
        }
        task.start();
    }

    public synchronized Download getTask(String key) {
        if (tasks == null) {
            return null;
        }

        return tasks.get(key);
    }

    /**
     * A null url keeps the task's current URL before it starts.
     */
    public void startTaskWithUrl(String key, String url) {
        Download task = getTask(key);
        if (task == null) {
            return;
        }
        if (url != null) {
            task.setURL(url);
        }
        task.start();
    }

    public void pauseTask(String key) {
        Download task = getTask(key);
        if (task == null) {
            return;
        }
        task.pause();
    }

    public void waitTask(String key) {
        Download task = getTask(key);
        if (task == null) {
            return;
        }
        task.waiting();
    }

    /**
     * The task is cancelled outside the lock, after it has left the map. FeeManager is given the
     * key even when no task is registered.
     */
    public void removeTask(String key) {
        Download task = null;
        synchronized (this) {
            FeeManager.getInstance().setDownloadUrl(key);
            if (tasks != null) {
                task = tasks.get(key);
                tasks.remove(key);
            }
        }
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Each task is cancelled before the map is emptied, unlike clearTasks and forgetTask, which
     * only drop entries.
     */
    public synchronized void cancelAllTasks() {
        if (tasks == null) {
            return;
        }

        Set<String> set = tasks.keySet();
        for (String key : set) {
            Download task = tasks.get(key);
            if (task != null) {
                task.cancel();
            }
        }
        tasks.clear();
    }

    /**
     * Removes the entry without cancelling the task or informing FeeManager, unlike removeTask.
     */
    public synchronized void forgetTask(String key) {
        if (tasks != null) {
            tasks.remove(key);
        }
    }

    public synchronized void clearTasks() {
        if (tasks != null) {
            tasks.clear();
        }
    }

    /**
     * Paused and finished tasks are skipped, so each of them keeps its status.
     */
    public void pauseAllTasks() {
        pausingAll = true;
        if (tasks != null) {
            Set<String> set = tasks.keySet();
            for (String key : set) {
                Download task = getTask(key);
                if (task != null && task.mDownloadInfo != null) {
                    if (task.mDownloadInfo.downloadStatus != Download.STATUS_PAUSE
                            && task.mDownloadInfo.downloadStatus != Download.STATUS_FINISH) {
                        task.pause();
                    }
                }
            }
        }
        pausingAll = false;
    }

    public DOWNLOAD_INFO getTaskInfo(String key) {
        Download task = getTask(key);
        if (task != null) {
            return task.mDownloadInfo;
        }
        return null;
    }

    public void saveTask(String key) {
        Download task = getTask(key);
        if (task == null) {
            return;
        }
        task.save();
    }

    public void saveTaskUrl(String key, String url) {
        Download task = getTask(key);
        if (task == null) {
            return;
        }

        // A null or empty url leaves the current URL in place, but the task is still saved.
        if (url != null && !url.equals("")) {
            task.setURL(url);
        }

        task.save();
    }

    public synchronized boolean hasTask(String key) {
        return tasks != null && tasks.get(key) != null;
    }

    public boolean isTaskDownloading(String key) {
        Download task = getTask(key);
        if (task != null) {
            return task.mDownloadInfo.downloadStatus == Download.STATUS_RUN;
        }
        return false;
    }

    public boolean isTaskPaused(String key) {
        Download task = getTask(key);
        if (task != null) {
            return task.mDownloadInfo.downloadStatus == Download.STATUS_PAUSE;
        }
        return false;
    }

    public boolean isTaskWaiting(String key) {
        Download task = getTask(key);
        if (task != null) {
            return task.mDownloadInfo.downloadStatus == Download.STATUS_WAIT;
        }
        return false;
    }

    public synchronized int getTaskCount() {
        if (tasks == null) {
            return 0;
        }
        return tasks.size();
    }

    /**
     * Iterates without holding the lock; ConcurrentHashMap key-set iteration tolerates entries
     * being added or removed meanwhile.
     */
    public int getDownloadingCount() {

        if (tasks == null) {
            return 0;
        }

        int count = 0;
        Set<String> set = tasks.keySet();
        for (String key : set) {
            Download task = getTask(key);
            if (task != null && task.mDownloadInfo != null
                    && task.mDownloadInfo.downloadStatus == Download.STATUS_RUN) {
                count++;
            }
        }
        return count;
    }

    /**
     * The single limit used by toggleTaskStatus and startNextWaitingTask.
     */
    public int getMaxConcurrent() {
        return 1;
    }

    public Download getFirstDownloading() {
        if (tasks == null) {
            return null;
        }
        Set<String> set = tasks.keySet();
        for (String key : set) {
            Download task = getTask(key);
            if (task != null && task.mDownloadInfo != null
                    && task.mDownloadInfo.downloadStatus == Download.STATUS_RUN) {
                return task;
            }
        }
        return null;
    }

    /**
     * Example: task A is running and task B is paused. Toggling B finds 1 running, which is at
     * least the maximum of 1, so B waits. Toggling A pauses it. The codes in the switch are the
     * raw status numbers the comment lists.
     */
    public void toggleTaskStatus(String key) {
        Download task = this.getTask(key);
        if (task == null) {
            return;
        }
        // 1: downloading, 2: paused, 3: waiting
        switch (task.mDownloadInfo.downloadStatus) {
        case 1:
        case 3:
            task.pause();
            break;
        case 2:
            if (this.getDownloadingCount() >= this.getMaxConcurrent()) {
                task.waiting();
            } else {
                task.start();
            }
            break;
        }
        LOG.I("ireader2", "changeTaskStatus end");
    }

    /**
     * Starts at most one waiting task: the first one found in key-set order, which for
     * ConcurrentHashMap is not insertion order.
     */
    public void startNextWaitingTask() {

        if (pausingAll) {
            return;
        }

        if (getDownloadingCount() >= getMaxConcurrent()) {
            return;
        }

        if (tasks == null) {
            return;
        }

        Set<String> set = tasks.keySet();
        for (String key : set) {
            Download task = getTask(key);
            if (task != null && task.mDownloadInfo != null
                    && task.mDownloadInfo.downloadStatus == Download.STATUS_WAIT) {
                task.start();
                return;
            }
        }
    }

    /**
     * Counts running or waiting tasks whose "resourceId" parameter is an Integer equal to resId.
     * Tasks with no such parameter, or a non-Integer one, are not counted.
     */
    public synchronized int countTasksByResourceId(int resId) {
        if (tasks == null) {
            return 0;
        }

        int count = 0;
        Set<String> set = tasks.keySet();
        for (String key : set) {
            Download task = tasks.get(key);
            if (task != null) {
                Object paramValue = task.getParamByKey("resourceId");
                if (paramValue != null && paramValue instanceof Integer) {
                    if (task != null && task.mDownloadInfo != null) {
                        if (task.mDownloadInfo.downloadStatus == Download.STATUS_RUN
                                || task.mDownloadInfo.downloadStatus == Download.STATUS_WAIT) {
                            if (((Integer) paramValue).intValue() == resId) {
                                count++;
                            }
                        }
                    }
                }
            }
        }

        return count;
    }
}
