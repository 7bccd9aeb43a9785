/*
 * Singleton queue for whole-book downloads that allows one download at a time. On creation it
 * rebuilds its tasks from book rows still marked as downloading, sending serialized epub books to
 * the epub cache helper of ReadOrderManager and the rest into its own map. The public start
 * methods create an EbkDownloadTask, save it and either start it, queue it behind the running
 * download, or hand the start to FeeManager when a paid URL is given. Status queries and toggles
 * check both its own map and the epub cache helper, so one file path may be served from either
 * place.
 */
package com.torbedor.iReader.core.ebk3;

import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownload;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.readorder.ReadOrderManager;

import java.util.HashMap;

public class DownloadManager extends DownloadTaskManager {
    public static final int DEFAULT_TYPE = 0;
    private static final int TYPE_SERIALIZED = 1;

    /**
     * Created lazily by getInstance and shared by every caller; the constructor rebuilds the task
     * map from the database.
     */
    private static DownloadManager instance;

    private DownloadManager() {
        initTaskMap();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The null check and creation both happen inside the class lock, so concurrent first calls
     * build a single instance.
     */
    public static DownloadManager getInstance() {
        synchronized (DownloadManager.class) {
            if (instance == null) {
                instance = new DownloadManager();
            }
        }
        return instance;
    }

    /**
     * Restores unfinished downloads after startup: rows with a nonzero bookid and nonzero
     * downstatus are read newest-read first, and each one is restored as a task. If the query
     * returns no cursor or no rows, the method closes it and returns with no tasks added.
     */
    @Override
    public void initTaskMap() {
        super.initTaskMap();
        int count = 0;
        Cursor c = null;
        c = DBAdapter.getInstance().queryBooks("bookid != 0 and downstatus <> 0 ", "readlasttime desc", null);
        if (c != null) {
            count = c.getCount();
        }
        if (count <= 0) {
            Util.close(c);
            return;
        }
        c.moveToFirst();
        for (int i = 0; i < count; ++i) {
            int id = c.getInt(c.getColumnIndex("bookid"));
            int type = c.getInt(c.getColumnIndex("type"));
            String downUrl = c.getString(c.getColumnIndex("downurl"));
            String path = c.getString(c.getColumnIndex("path"));
            int totalSize = c.getInt(c.getColumnIndex("downtotalsize"));
            // Extra task data; resource fields are added only when the catalog row is found, and a
            // failed lookup is logged while the task is still created without them.
            HashMap<String, Object> extObj = new HashMap<String, Object>();
            extObj.put("getDRMAuth", false);
            Cursor cursor = null;
            try {
                cursor = DBAdapter.getInstance().queryCatalogItemById(c.getLong(c.getColumnIndex("_id")));
                if (cursor != null && cursor.moveToFirst()) {
                    extObj.put("resourceName", cursor.getString(cursor.getColumnIndex("resource_name")));
                    extObj.put("resourceId", cursor.getInt(cursor.getColumnIndex("resource_id")));
                    extObj.put("resourceType", cursor.getInt(cursor.getColumnIndex("resource_type")));
                    extObj.put("resourceVersion", cursor.getInt(cursor.getColumnIndex("resource_version")));
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            } finally {
                Util.close(cursor);
            }

            // Type 24 books go to the epub cache helper and are set to paused; every other type is
            // restored here with status 2, so none of them starts by itself.
            if (type == 24) {
                //连载 epub 下载，单独处理
                SerializedEpubDownload download = new SerializedEpubDownload(false);
                download.init(URL.appendURLParam(downUrl), path, totalSize, true);
                download.mDownloadInfo.downloadStatus = Download.STATUS_PAUSE;
                ReadOrderManager.getInstance().getEpubCacheHelper().addTask(download);
            } else {
                createDownloadTaskWithStatus(id, downUrl, path, totalSize, 2, extObj);
            }
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Prefers this manager's info, but falls back to the epub cache helper when this manager has
     * none or when the helper's task for the same file is running. Example: both know the file and
     * the helper's task is STATUS_RUN, so the helper's info is returned.
     */
    @Override
    public DOWNLOAD_INFO getTaskInfo(String fileName) {
        DOWNLOAD_INFO info1 = super.getTaskInfo(fileName);
        Download specialTask = ReadOrderManager.getInstance().getEpubCacheHelper().getTask(fileName);
        if (info1 != null
                && (specialTask == null || specialTask.mDownloadInfo.downloadStatus != Download.STATUS_RUN)) {
            return info1;
        } else {
            return ReadOrderManager.getInstance().getEpubCacheHelper().getTaskInfo(fileName);
        }
    }

    @Override
    public void startTask(String filePathName) {
        startTaskWithUrl(filePathName, null);
    }

    /**
     * Keeps a single active download: when any task is already downloading, a non-empty URL is
     * stored on the task and the task waits; otherwise the base class starts it at once.
     */
    @Override
    public void startTaskWithUrl(String filePathName, String fileUrl) {
        if (getDownloadingCount() >= 1) {
            if (fileUrl != null && fileUrl.length() > 0) {
                setTaskUrl(filePathName, fileUrl);
            }
            waitTask(filePathName);
        } else {
            super.startTaskWithUrl(filePathName, fileUrl);
        }
    }

    /**
     * Returns filePath in every case; an existing task for that path is left untouched and no
     * second task is made. The new task starts with status 0.
     */
    public String startBookDownload(int bookId, String filePath, int totalSize, String downUrlSite, String url, HashMap<String, Object> info) {
        if (hasTask(filePath)) {
            return filePath;
        }
        this.createDownloadTask(bookId, url, filePath, totalSize, info);

        // With a fee site the task is neither saved nor started here; the start is passed to
        // FeeManager as request type 1 keyed by filePath.
        if (downUrlSite != null && downUrlSite.length() > 0) {
            FeeManager.getInstance().startRequest(URL.appendURLParam(downUrlSite), filePath, 1);
        } else {//无金币书籍
            this.saveTask(filePath);
            this.startTask(filePath);
        }
        return filePath;
    }

    public String startBookDownloadSimple(int bookId, String filePath, int totalSize, String url, boolean showSchedule, HashMap<String, Object> info) {
        return startBookDownloadWithOptions(bookId, filePath, totalSize, url, showSchedule, info, false, null);
    }

    /**
     * Creates the task with status 2 and saves it before any start. A sync-book download calls the
     * base startTask and so skips the one-at-a-time queue; otherwise showSchedule goes through
     * startTask, which may queue it, and with neither flag the task is saved but not started.
     */
    public String startBookDownloadWithOptions(int bookId, String filePath, int totalSize, String url, boolean showSchedule, HashMap<String, Object> info, boolean downloadSyncBook, String cloudTmpPath) {
        if (hasTask(filePath)) {
            return filePath;
        }

        createDownloadTaskFull(bookId, url, filePath, totalSize, 2, info, downloadSyncBook, cloudTmpPath);
        this.saveTask(filePath);
        if (downloadSyncBook) {
            super.startTask(filePath);
        } else if (showSchedule) {
            startTask(filePath);
        }
        return filePath;
    }

    /**
     * Thin aliases; each forwards all its arguments unchanged to one of the start methods above.
     */
    public String startDownload(int bookId, String filePath, int totalSize, String downUrlSite, String url, HashMap<String, Object> info) {
        return startBookDownload(bookId, filePath, totalSize, downUrlSite, url, info);
    }

    public String downloadEbk3(int bookId, String filePath, int totalSize, String url, boolean showSchedule, HashMap<String, Object> info) {
        return startBookDownloadSimple(bookId, filePath, totalSize, url, showSchedule, info);
    }

    public String startCloudDownload(int bookId, String filePath, int totalSize, String url, boolean showSchedule, HashMap<String, Object> info, boolean downloadSyncBook, String cloudTmpPath) {
        return startBookDownloadWithOptions(bookId, filePath, totalSize, url, showSchedule, info, downloadSyncBook, cloudTmpPath);
    }

    /** A paused task (status 2). */
    public boolean isTaskStopped(String filePathName) {
        return isTaskPaused(filePathName);
    }

    /** A task that downloads now (status 1). */
    public boolean isTaskRunning(String filePathName) {
        return isTaskDownloading(filePathName);
    }

    /** A task that downloads now or waits for its turn. */
    public boolean isRunning(String filePathName) {
        return isTaskDownloading(filePathName) || isTaskWaiting(filePathName);
    }

    /** Starts the task again, or queues it behind a running download. */
    public void restartTask(String filePathName) {
        startTask(filePathName);
    }

    /**
     * Same path as restartTask: the task may only be queued if another download is running.
     */
    public void resumeTask(String filePathName) {
        startTask(filePathName);
    }

    /**
     * Cancelling and removing are the same call, both ending in removeTask.
     */
    public void cancelTask(String filePathName) {
        removeTask(filePathName);
    }

    public void removeDownload(String filePathName) {
        removeTask(filePathName);
    }

    /** A finished download leaves the queue without being cancelled. */
    public void finishTask(String filePathName) {
        forgetTask(filePathName);
    }

    public void startNext() {
        startNextWaitingTask();
    }

    /**
     * Builds the fee URL by appending the chapter id and "&rt=3" to URL_CHAP_FEE, then the common
     * parameters. Example: chapter 42 gives URL_CHAP_FEE + "42&rt=3" before appendURLParam.
     */
    public String getChapterFeeUrl(int chapId) {
        String url = URL.URL_CHAP_FEE + chapId + "&rt=3";
        return URL.appendURLParam(url);
    }

    /**
     * Shows a progress dialog with the given title; cancelling it removes the task whose name the
     * dialog passes back, cast to String.
     */
    public static void showDownloadProgress(String path, String title) {
        APP.showProgressDialog(AccountStrings.PROGRESS_TITLE, new APP.ProgressCancelListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onCancel(Object obj) {
                DownloadManager.getInstance().removeTask((String) obj);
            }
        }, title);
    }

    public static void showDownloadTip(String msg, String filePath) {
        showDownloadProgress(msg, filePath);
    }

    /**
     * Only stored and read through the two accessors below; nothing else in this class reads it.
     */
    private boolean syncing;

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean isSync) {
        this.syncing = isSync;
    }

    /**
     * Forgets whatever task is held under fileName, then adds the given download, so the given
     * download is the one kept.
     */
    protected void replaceDownload(String fileName, String fileUrl, Download old) {
        forgetTask(fileName);
        addTask(old);
    }

    private String createDownloadTask(int bookId, String downUrlSite, String filePath, int totalSize, HashMap<String, Object> info) {
        return createDownloadTaskWithStatus(bookId, downUrlSite, filePath, totalSize, 0, info);
    }

    private String createDownloadTaskWithStatus(int bookId, String downUrlSite, String filePath, int totalSize, int downState, HashMap<String, Object> info) {
        return createDownloadTaskFull(bookId, downUrlSite, filePath, totalSize, downState, info, false, null);
    }

    /**
     * The sync flag and cloud path are set before initWithParams, and the status after it, so the
     * caller's downState is what remains whatever init sets. Returns filePath unchanged.
     */
    private String createDownloadTaskFull(int bookId, String downUrlSite, String filePath, int totalSize, int downState, HashMap<String, Object> info, boolean downloadSyncBook, String cloudTmpPath) {
        final EbkDownloadTask task = new EbkDownloadTask();
        task.mIsDownloadSyncBook = downloadSyncBook;
        task.mCloudTmpPath = cloudTmpPath;
        task.initWithParams(bookId, downUrlSite, filePath, totalSize, info);
        task.mDownloadInfo.downloadStatus = downState;
        addTask(task);
        return filePath;
    }

    /**
     * The path may belong to either this manager or the epub cache helper, so both are toggled.
     */
    @Override
    public void toggleTaskStatus(String filePathName) {
        super.toggleTaskStatus(filePathName);
        ReadOrderManager.getInstance().getEpubCacheHelper().toggleTaskStatus(filePathName);
    }

    /**
     * Matches the fixed limit of one checked in startTaskWithUrl.
     */
    @Override
    public int getMaxConcurrent() {
        return 1;
    }
}
