/*
 * Keeps its own map of download tasks keyed by a string, plus a set of book paths marked for
 * deletion. startTask adds and starts a new task, or calls start again on an existing task whose
 * status is 2. The remove and get methods reach the same map under the object's lock.
 * markPendingDelete and delete both stop a book's task and drop it, using the book path as the
 * key. markPendingDelete also marks the path so that isCached reports false even while the file
 * exists, and delete clears that mark.
 */
package com.torbedor.iReader.core.serializedEpub;

import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EpubCacheHelper extends DownloadTaskManager {

    /**
     * Created in the constructor when still null, so it is non-null for every method after
     * construction.
     */
    private ConcurrentHashMap<String, Download> tasks;

    /**
     * Backed by a concurrent map, so isCached and the delete methods can use it without taking the
     * object's lock.
     */
    private final Set<String> pendingDeletes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public EpubCacheHelper() {
        super.initTaskMap();
        if (tasks == null) {
            tasks = new ConcurrentHashMap<String, Download>();
        }
    }

    /**
     * An empty key or a null task is ignored. A key already present never takes the new task:
     * status 1 or 3 only logs, status 2 calls start on the existing task, and any other status
     * leaves it untouched.
     */
    public synchronized void startTask(String taskKey, Download task) {
        if (tasks == null || StringUtil.isEmpty(taskKey) || task == null) return;
        if (tasks.containsKey(taskKey)) {
            LOG.D(SerializedEpubHelper.TAG, "SerializedEpubDownloadManager startCommonTask  containsKey::" + taskKey);
            Download t = tasks.get(taskKey);
            int status = t.mDownloadInfo.downloadStatus;
            if (status == 1 || status == 3) {
                LOG.E(SerializedEpubHelper.TAG, "SerializedEpubDownloadManager startCommonTask  STATUS_RUN STATUS_WAIT::" + status);
            } else if (status == 2) {
                LOG.E(SerializedEpubHelper.TAG, "SerializedEpubDownloadManager startCommonTask  STATUS_PAUSE::");
                t.start();
            }
        } else {
            LOG.D(SerializedEpubHelper.TAG, "SerializedEpubDownloadManager startCommonTask ::" + taskKey);
            tasks.put(taskKey, task);
            task.start();
        }
    }

    public synchronized void removeTask2(String taskKey) {
        if (tasks != null && !StringUtil.isEmpty(taskKey))
            tasks.remove(taskKey);
    }

    public synchronized Download getTask2(String taskKey) {
        if (tasks == null || StringUtil.isEmpty(taskKey))
            return null;
        return tasks.get(taskKey);
    }

    /** The book at this path is being deleted: its download stops and it no longer counts as cached. */
    public void markPendingDelete(String bookPath) {
        if (StringUtil.isEmpty(bookPath)) return;
        pendingDeletes.add(bookPath);
        removeTask(bookPath);
        // The task is fetched before its map entry is removed, so it can still be cancelled once
        // the entry is gone.
        Download task = getTask2(bookPath);
        removeTask2(bookPath);
        if (task != null) task.cancel();
    }

    /** The book's file is here and not marked for deletion. */
    public boolean isCached(String bookPath) {
        return !StringUtil.isEmpty(bookPath) && !pendingDeletes.contains(bookPath) && FILE.isExist(bookPath);
    }

    /** Drops the book's entry: its download is cancelled and its deletion mark cleared. */
    public void delete(String bookPath) {
        if (StringUtil.isEmpty(bookPath)) return;
        removeTask(bookPath);
        Download task = getTask2(bookPath);
        removeTask2(bookPath);
        if (task != null) task.cancel();
        // The mark is cleared last, after the task is gone, so isCached can report true again once
        // the file exists.
        pendingDeletes.remove(bookPath);
    }
}
