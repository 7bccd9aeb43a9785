/*
 * Builds and drives the child tasks needed to fetch one chapter of a serialized ePub book. It
 * fetches either a single zip of the whole book or, separately, the book header file, the shared
 * resource pack and the chapter list, plus a DRM token task when the chapter's files are absent.
 * setRunning calls prepareDownloads, which creates the child tasks and counts them in
 * pendingCount, then starts every child unless none were created or the network type is -1. Each
 * successful child calls onChildFinished, which counts down and calls fail() when the count
 * reaches zero; any child failure goes to failWithReason. Pause, finish and resume forward to the
 * children and then clear the list and counter, so resume rebuilds the children from the files on
 * disk.
 */
package app.readorder;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.drm.DrmFilePath;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import observer.Observable2;
import observer.Observer2;

final class SingleDownloadTask extends SerializedEpubTask {

    /**
     * Target of the header download and of the unzip, and the key used to look up and remove a
     * cached download task.
     */
    private String bookFilePath;
    /**
     * Resource pack path built with version 0; after download the file is renamed using the
     * version read from it, but this field keeps the version-0 path.
     */
    private String resFilePath;
    /**
     * Destination of the whole-book zip; startDownload compares each path against it to choose the
     * zip variant of the download task.
     */
    private String preResFilePath;
    private BookCatalog bookCatalog;
    private DownloadInfo downloadInfo;
    /**
     * Created lazily by startDownload or startChapInfoTask and emptied by resetChildren.
     */
    private ArrayList<SerializedEpubTask> childTasks;
    /**
     * Children still owed a success: raised in prepareDownloads before each child is built,
     * lowered by onChildFinished, or by startDownload when building a child throws.
     */
    private int pendingCount;
    /**
     * When true, fail() submits a DRM token task and sends a message, and prepareDownloads skips
     * the chapter info child; duplicate does not carry it over.
     */
    private boolean notifyOnFinish;
    /**
     * A child task only ever fetches the header file: the zip, resource pack, chapter list and
     * chapter info steps are skipped, and the book is not saved as downloaded.
     */
    private boolean isChildTask;

    public SingleDownloadTask(BookCatalog catalog, DownloadInfo info) {
        this(false, catalog, info);
    }

    public SingleDownloadTask(boolean isChildTask, BookCatalog bookCatalog, DownloadInfo downloadInfo) {
        this.isChildTask = isChildTask;
        this.bookCatalog = bookCatalog;
        this.downloadInfo = downloadInfo;
        // Rewrites bookName on the shared DownloadInfo object itself, so the caller's instance
        // sees the change; the paths below use the rewritten name.
        this.downloadInfo.bookName = PATH.getRealSerializedepubBookName(this.downloadInfo.bookName);

        bookFilePath = PATH.getSerializedEpubBookDir(this.downloadInfo.bookId) + this.downloadInfo.bookName;
        resFilePath = PATH.getSerializedEpubResPathName(this.downloadInfo.bookId, 0);
        preResFilePath = PATH.getSerializedEpubPreResPathName(this.downloadInfo.bookId);
    }

    private void prepareDownloads() {
        // Set once the whole-book zip is chosen, after which the header, resource pack and chapter
        // list downloads are all skipped.
        boolean resPgRdy = false;
        String zyesnextFile = DrmFilePath.getEpubZyesnextFile(downloadInfo.bookId, downloadInfo.chapterId);
        String chapterPathName = PATH.getSerializedEpubChapPathName(this.downloadInfo.bookId, this.downloadInfo.chapterId);
        String mChapPathNameNewStr = PATH.getChapListPathName_New(this.downloadInfo.bookId);
        // 整本下载
        if (!isChildTask && SerializedEpubHelper.canDownloadBook(this.downloadInfo.bookName, this.downloadInfo.bookId)) {
            // The counter is raised before startDownload so that a failed child construction can
            // decrement it back.
            pendingCount++;
            resPgRdy = true;
            startDownload(URL.appendURLParam(URL.URL_EPUB_ZIP_DOWNLOAD + this.downloadInfo.bookId),
                    preResFilePath);
        }

        // 单章下载
        if (!resPgRdy) {
            // Only fetched when the header is not already on disk; child tasks reach this branch
            // too.
            if (!FILE.isExist(bookFilePath)) {
                pendingCount++;
                startDownload(URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + this.downloadInfo.bookId),
                        bookFilePath);
            }
        }


        // ePub公共资源包
        if (!isChildTask && !SerializedEpubHelper.isResDownloaded(this.downloadInfo.bookId) && !resPgRdy) {
            pendingCount++;
            startDownload(URL.appendURLParam(URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + this.downloadInfo.bookId),
                    resFilePath);
        }
        if (!isChildTask && !resPgRdy && !SerializedEpubHelper.isChapListExist(this.downloadInfo.bookId)) {
            pendingCount++;
            startDownload(URL.appendURLParam(URL.URL_CHAP_LIST_NEW + "&bid=" + this.downloadInfo.bookId + "&sid=" + 1 + "&vs=" + 0),
                    mChapPathNameNewStr);
        }

        // 章节文件缺失时获取章节信息
        if (!notifyOnFinish && !isChildTask) {
            // Runs only without notifyOnFinish, since fail() runs its own DrmTokenTask in that
            // case.
            if (!FILE.isExist(zyesnextFile) || !FILE.isExist(chapterPathName)) {
                pendingCount++;
                startChapInfoTask();
            }
        }
    }

    @Override
    public String taskKey() {
        // Combines book and chapter ids, so two tasks for the same chapter share a key.
        return "ChapDownloadTask_" + downloadInfo.bookId + "_" + downloadInfo.chapterId;
    }

    @Override
    protected int getBookId() {
        return downloadInfo.bookId;
    }

    /**
     * Only builds the child and attaches its observer; nothing runs until setRunning iterates
     * childTasks.
     */
    private void startDownload(String url, final String filePath) {
        try {
            SerializedEpubDownloadTask downloadTask;
            // TextUtils.equals compares by content and treats two nulls as equal; a path matching
            // preResFilePath gets the zip download.
            if (TextUtils.equals(preResFilePath, filePath)) {
                downloadTask = new SerializedEpubDownloadTask(this.downloadInfo.bookId, url, filePath, true, "zip");
            } else {
                downloadTask = new SerializedEpubDownloadTask(this.downloadInfo.bookId, url, filePath);
            }
            downloadTask.addObserver(new Observer2() {
                @Override
                public void update(Observable2 observable, boolean success, Object reason) {
                    if (success) {
                        // 1 资源包：修改文件名
                        if (resFilePath != null && resFilePath.equals(filePath)) {
                            // Reads the pack's version and renames it, e.g. version 3 moves the
                            // version-0 path to the path built for version 3.
                            int resVersion = core.getSerialEpubPubResVersion(resFilePath);
                            String newName = PATH.getSerializedEpubResPathName(downloadInfo.bookId, resVersion);
                            FILE.rename(resFilePath, newName);
                        }

                        ///2 记录本书已下载，但是有可能没有下载完
                        if (bookCatalog!= null && bookFilePath != null && bookFilePath.equals(filePath)) {
                            // The header being on disk is recorded as a downloaded book for
                            // top-level tasks, even though other chapters may still be missing.
                            if (!isChildTask) {
                                SerializedEpubHelper.saveDownloadedBook(bookCatalog, downloadInfo, null);
                            }
                        }

                        // 3 解压
                        if (preResFilePath != null && preResFilePath.equals(filePath)) {
                            boolean unZipSuccess = SerializedEpubHelper.unzipBook(downloadInfo.bookId, preResFilePath, bookFilePath);
                            // An unzip failure ends the task through failWithReason and returns
                            // before onChildFinished, so the counter is not lowered.
                            if (!unZipSuccess) {
                                failWithReason("unZipSuccess=false,preZipResPathName=" + preResFilePath);
                                return;
                            }
                            // 解完压之后修正文件名称
                            if (resFilePath != null) {
                                int resVersion = core.getSerialEpubPubResVersion(resFilePath);
                                String newName = PATH.getSerializedEpubResPathName(downloadInfo.bookId, resVersion);
                                FILE.rename(resFilePath, newName);
                            }
                            if (bookFilePath != null) {
                                // 如果存在整本下载任务且状态为4或-1，删除
                                boolean isExist = ReadOrderManager.getInstance().getEpubCacheHelper().hasTask(bookFilePath);
                                // A cached download under the same book path is removed, with its
                                // database record, only when its status is 4 or -1; any other
                                // status leaves it in place.
                                if (isExist) {
                                    Download download = ReadOrderManager.getInstance().getEpubCacheHelper().getTask(bookFilePath);
                                    // 取消整本下载
                                    if (download.mDownloadInfo != null && (download.mDownloadInfo.downloadStatus == 4
                                            || download.mDownloadInfo.downloadStatus == -1)) {
                                        ReadOrderManager.getInstance().getEpubCacheHelper().removeTask(bookFilePath);
                                        DBAdapter.getInstance().deleteBook(bookFilePath);
                                    }
                                }
                                if (bookCatalog != null && !isChildTask) {
                                    SerializedEpubHelper.saveDownloadedBook(bookCatalog, downloadInfo, null);
                                }
                            }
                        }
                        // Reached for each successful download, including the zip after a
                        // successful unzip.
                        onChildFinished();
                    } else {
                        failWithReason(reason);
                    }
                }
            });

            if (childTasks == null) {
                childTasks = new ArrayList<SerializedEpubTask>();
            }
            childTasks.add(downloadTask);
        } catch (Exception e) {
            // Undoes the increment made in prepareDownloads, since no child was added for this
            // slot.
            pendingCount--;
        }
    }


    private void startChapInfoTask() {
        // Counts as one pending child like the downloads: success counts down, and failure ends
        // the whole task.
        DrmTokenTask chapInfoTask = new DrmTokenTask(downloadInfo);
        chapInfoTask.addObserver(new Observer2() {
            @Override
            public void update(Observable2 observable, boolean success, Object reason) {
                if (success) {
                    onChildFinished();
                } else {
                    failWithReason(reason);
                }
            }
        });

        if (childTasks == null) {
            childTasks = new ArrayList<SerializedEpubTask>();
        }
        childTasks.add(chapInfoTask);
    }

    @Override
    public void setRunning() {
        super.setRunning();
        // Every increment happens here before any child is started, so the count is complete
        // before the first onChildFinished.
        prepareDownloads();
        if (childTasks == null || childTasks.isEmpty()) {
            // No child was created, e.g. a child task whose header already exists, so the task
            // ends at once through fail().
            fail();
        } else {
            // A network type of -1 ends the task before any child is started.
            if (Device.getNetType() == -1) {
                failWithReason("HTTP.NET_TYPE_INVALID");
            } else {
                for (SerializedEpubTask task : childTasks) {
                    task.setRunning();
                }
            }
        }
    }

    @Override
    public void setFinished() {
        super.setFinished();
        if (childTasks == null) {
            return;
        }
        // Each child is finished and logged at error level with its list index before the list and
        // counter are cleared.
        for (SerializedEpubTask task : childTasks) {
            if (task != null) {
                LOG.e("cancel ChapDownload child ,index="
                        + childTasks.indexOf(task) + ", name=" + task.getClass().getSimpleName());
                task.setFinished();
            }
        }
        resetChildren();
    }

    @Override
    public void resume() {
        super.resume();
        // Clears the old children so that setRunning rebuilds them from what is currently on disk
        // instead of restarting stale ones.
        resetChildren();
        setRunning();
    }

    @Override
    public void setPaused() {
        super.setPaused();
        if (childTasks == null) {
            return;
        }
        for (SerializedEpubTask task : childTasks) {
            if (task != null) {
                task.setPaused();
            }
        }
        // Paused children are dropped from the list, and a later resume creates new ones.
        resetChildren();
    }

    private void resetChildren() {
        if (childTasks != null) {
            childTasks.clear();
        }
        pendingCount = 0;
    }

    private void onChildFinished() {
        // A state of 3 makes late child callbacks return without touching the counter.
        if (state == 3) {
            return;
        }
        pendingCount--;
        // Example: with no zip and the header, resource pack and chapter list all missing, the
        // count is 3; the third success brings it to 0 and calls fail().
        if (pendingCount == 0) {
            fail();
        }
    }

    @Override
    protected void fail() {
        super.fail();
        // The result of a fresh background DrmTokenTask picks the message: the chapter id alone on
        // success, or the book and chapter ids on failure.
        if (notifyOnFinish) {
            DrmTokenTask chapInfoTask = new DrmTokenTask(downloadInfo);
            chapInfoTask.addObserver(new Observer2() {
                @Override
                public void update(Observable2 observable, boolean success, Object reason) {
                    // 成功则通知章节下载完成，否则通知下载失败
                    if (success) {
                        APP.sendMessage(91073, Integer.valueOf(downloadInfo.chapterId));
                    } else {
                        APP.sendMessage(90072,
                                downloadInfo.bookId, downloadInfo.chapterId);
                    }
                }
            });
            ReadOrderManager.getInstance().submitBackgroundTask(chapInfoTask);
        }
    }

    public String getBookFilePath() {
        return bookFilePath;
    }

    public SingleDownloadTask duplicate() throws CloneNotSupportedException {
        // Builds a new task from the same catalog and info objects, which rewrites bookName again;
        // notifyOnFinish starts false, and no children or counter are copied.
        return new SingleDownloadTask(isChildTask, bookCatalog, downloadInfo);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a fresh instance from duplicate rather than a field-by-field copy.
        return duplicate();
    }

    @Override
    public SerializedEpubTask cloneTask() throws CloneNotSupportedException {
        // Same as clone, typed as SerializedEpubTask for callers that need the task type.
        return duplicate();
    }

    public void setNotifyOnFinish(boolean notifyOnFinish) {
        this.notifyOnFinish = notifyOnFinish;
    }

}
