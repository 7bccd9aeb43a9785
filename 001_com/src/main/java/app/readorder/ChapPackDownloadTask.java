/*
 * Downloads a run of serialized-EPUB chapters for one book in rounds. Each round asks the fee URL
 * for a chapter list, starting at nextChapterId. The reply is handled in one of two ways: the
 * first chapter is downloaded alone as a foreground or sync task, or every listed chapter is
 * queued in a TaskChain followed by DRM token requests. When the chain completes, nextChapterId
 * moves past the batch and setRunning starts the next round, until the server flags the end or
 * endIndex is passed. The endOfBook, downloaded and syncMode flags carry state between rounds, and
 * progress goes out through one shared DownloadProgressEvent.
 */
package app.readorder;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.core.serializedEpub.EpubCacheHelper;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownload;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackDownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackDownloadInfo.ChapDownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import app.webbridge.BookStatusNotifier;
import observer.Observable2;
import observer.Observer2;
import observer.TaskChain;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节包下载的总任务.
 */
public final class ChapPackDownloadTask extends SerializedEpubTask {

    /**
     * Receives progress after chapter downloads; isEnd is passed true only when endOfBook has been
     * set from the server reply or from passing endIndex.
     */
    public static interface DownloadProgressListener {
        public void onEventProgress(DownloadProgressEvent event, boolean isEnd);
    }

    /**
     * PRELOAD and RESUME get a progress event. OPEN, RESUME, SYNC and SYNC_CLOUD may take the
     * single-first-chapter path. SYNC and SYNC_CLOUD also switch on syncMode.
     */
    public static final int MODE_PRELOAD = 1;
    public static final int MODE_RESUME = 2;
    public static final int MODE_OPEN = 3;
    public static final int MODE_SYNC = 4;
    public static final int MODE_SYNC_CLOUD = 5;
    public static final int MODE_RESERVED = 6;

    /**
     * Combined with the book id and the download type in taskKey, so each book and mode pair gets
     * its own key.
     */
    public final static String TASK_KEY_PREFIX = "ChapPackDownloadTask_"; // 章节包下载标识

    private DownloadProgressListener progressListener;

    private final BookCatalog catalog;
    private final ChapPackFeeInfo feeInfo;
    /**
     * Sent as startChapID in the next request. It starts at feeInfo.startIndex and becomes
     * lastChapterId + 1 after each completed batch.
     */
    private int nextChapterId;
    /**
     * ID of the last chapter in the batch being queued, read back when the chain completes.
     */
    private int lastChapterId;

    private final int downloadType; // 下载类型，值为MODE_*之一

    /**
     * The current chapter-list request. It is finished before a new one starts and on pause or
     * finish, so only one reply drives the task at a time.
     */
    private FeeTask httpTask;
    /**
     * Created once and reused across rounds; each round adds its chapter downloads first, then its
     * DRM token tasks.
     */
    private TaskChain queue;

    /**
     * Overwritten from the server's end flag on every reply, and set to true when the next chapter
     * would pass endIndex.
     */
    private boolean endOfBook = false;
    /**
     * Set once the first-chapter download reports back, so neither that path nor the sync-mode
     * saveBook call repeats in later rounds.
     */
    private boolean downloaded = false;
    private boolean syncMode = false;

    /**
     * Created lazily only for PRELOAD and RESUME; while it stays null no progress is reported.
     */
    private DownloadProgressEvent progressInfo; // 书籍对应的下载进度

    /**
     * Rejects null fee info with IllegalArgumentException. Mutates the passed ChapPackFeeInfo: an
     * endIndex of zero or below becomes -1, meaning no upper bound, and startChapID or endChapID
     * found in the URL override startIndex and endIndex.
     */
    public ChapPackDownloadTask(BookCatalog catalog, ChapPackFeeInfo chapPackInfo, int downloadType) {
        if (chapPackInfo == null) {
            throw new IllegalArgumentException("chapPackInfo can not be null");
        }

        this.catalog = catalog;
        this.downloadType = downloadType;
        this.feeInfo = chapPackInfo;
        if (this.feeInfo.endIndex <= 0) {
            this.feeInfo.endIndex = -1;
        }

        // Example: a URL ending in ?id=5&startChapID=12&endChapID=40 loses &startChapID=12 and
        // gives startIndex 12 and endIndex 40. The start parameter is stripped because setRunning
        // appends its own each round; endChapID stays in the URL.
        try {
            Uri uri = Uri.parse(this.feeInfo.downloadURL);

            // 尝试从URL中获取下载的起始点和结束点
            String startChapParam = null;
            // Each value is null when the parameter is absent, which the isEmpty checks skip.
            String startIdxStr = uri.getQueryParameter("startChapID");
            String endIdxStr = uri.getQueryParameter("endChapID");

            if (!StringUtil.isEmpty(startIdxStr)) {
                // A non-numeric value throws here, and the catch also skips the endChapID step,
                // leaving endIndex as it was.
                int startIdx = Integer.parseInt(startIdxStr);
                if (startIdx >= 1) {
                    startChapParam = null;
                    // The text must match the parsed number exactly, so a value such as 012 is
                    // neither stripped nor used as startIndex.
                    if (this.feeInfo.downloadURL.contains("&startChapID=")) {
                        startChapParam = "&startChapID=" + startIdx;
                    } else if (this.feeInfo.downloadURL.contains("?startChapID=")) {
                        startChapParam = "?startChapID=" + startIdx;
                    }

                    if (!StringUtil.isEmpty(startChapParam)) {
                        this.feeInfo.downloadURL = this.feeInfo.downloadURL.replace(startChapParam, "");
                        this.feeInfo.startIndex = startIdx;
                    }
                }
            }

            if (!StringUtil.isEmpty(endIdxStr)) {
                int endIdx = Integer.parseInt(endIdxStr);
                if (endIdx >= 1) {
                    this.feeInfo.endIndex = endIdx;
                }
            }
        } catch (Exception e) {
            if (e != null) {
                // The error is reported and logged, and construction carries on with whatever
                // fields were already set.
                CrashHandler.throwCustomCrash(e);
                LOG.e(e);
            }
        }

        // Read after the URL override, so a startChapID in the URL decides where the first round
        // begins.
        this.nextChapterId = this.feeInfo.startIndex;
    }

    public void setListener(DownloadProgressListener listener) {
        this.progressListener = listener;
    }

    @Override
    public String taskKey() {
        // Example: book 1001 in MODE_OPEN gives ChapPackDownloadTask_1001_3.
        return TASK_KEY_PREFIX + feeInfo.bookId + "_" + downloadType;
    }

    @Override
    protected int getBookId() {
        return feeInfo.bookId;
    }

    @Override
    public void setRunning() {
        super.setRunning();
        // Finishes the previous round's request so a late reply from it cannot start a second
        // handling path.
        if (httpTask != null) {
            httpTask.setFinished();
        }
        // The same -1 check in SerializedEpubDownloadTask is labelled NET_TYPE_INVALID. Here the
        // task ends through succeed() and a failed download result is sent for the book.
        if (Device.getNetType() == -1) {
            succeed();
            BookStatusNotifier.sendDownloadResult(feeInfo.bookId, false);
            return;
        }

        if (downloadType == MODE_PRELOAD || downloadType == MODE_RESUME) {
            // Built only on the first round, so later rounds keep the original start and end and
            // update only currentIndex.
            if (progressInfo == null) {
                progressInfo = new DownloadProgressEvent();
                progressInfo.endIndex = feeInfo.endIndex;
                progressInfo.startIndex = feeInfo.startIndex;
                progressInfo.currentIndex = nextChapterId;
            }
        }

        syncMode = downloadType == ChapPackDownloadTask.MODE_SYNC || downloadType == ChapPackDownloadTask.MODE_SYNC_CLOUD;

        // In sync modes the shelf record is saved before any chapter arrives. The third argument
        // is true only for MODE_SYNC, which hides the progress dialog and allows the toast.
        if (syncMode && (!downloaded)) {
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.bookId = feeInfo.bookId;
            downloadInfo.chapterId = feeInfo.startIndex;
            downloadInfo.bookName = feeInfo.bookName;
            saveBook(downloadInfo, catalog.relBookId, (downloadType == ChapPackDownloadTask.MODE_SYNC) ? true : false);
        }

        // The start parameter is appended afresh each round, e.g. startChapID=13 after a batch
        // ending at chapter 12.
        String url = URL.appendURLParam(feeInfo.downloadURL);
        url += "&startChapID=" + nextChapterId;

        httpTask = new FeeTask(url);
        httpTask.addObserver(new Observer2() {

            @Override
            public void update(Observable2 observable, boolean success, Object data) {
                // Only a successful, non-empty reply is parsed. A failed request or empty body
                // falls through to the end, removing the queued whole-book download in sync mode
                // and ending through succeed().
                if (success) {
                    if (!StringUtil.isEmpty((String) data)) {
                        ChapPackDownloadInfo chapPackDownloadInfo;

                        try {
                            chapPackDownloadInfo = JSON.parseObject((String) data, ChapPackDownloadInfo.class);
                            // A nonzero code stops the task only together with a missing chapter
                            // list. With code 0 and an empty list, get(0) in handleChapters throws
                            // and the catch below handles it.
                            if (chapPackDownloadInfo.code != 0) {
                                if (chapPackDownloadInfo == null || chapPackDownloadInfo.downloadInfos == null
                                        || chapPackDownloadInfo.downloadInfos.chapDownInfoList == null || chapPackDownloadInfo.downloadInfos.chapDownInfoList.isEmpty()) {

                                    removeDownloadedBook();
                                    succeed();
                                    return;
                                }
                            }

                            endOfBook = chapPackDownloadInfo.downloadInfos.end;
                            handleChapters(chapPackDownloadInfo.downloadInfos.chapDownInfoList, chapPackDownloadInfo.downloadInfos.bookId);
                            return;
                        } catch (Exception e) {
                            // A parse error or any exception from handleChapters ends the task the
                            // same way as a failed request.
                            removeDownloadedBook();
                            LOG.e(e);
                            succeed();
                            return;
                        }
                    }
                }

                removeDownloadedBook();
                succeed();
            }

        });

        httpTask.setRunning();
    }

    /**
     * Takes the first-chapter path when all of these hold: the mode is OPEN, RESUME, SYNC or
     * SYNC_CLOUD, this is the opening round, the server's first chapter equals startIndex, and
     * nothing has been downloaded yet. Otherwise every listed chapter is queued as a batch.
     */
    private void handleChapters(List<ChapPackDownloadInfo.ChapDownloadInfo> chapDownloadInfos, int bookId) {
        ChapDownloadInfo chapDownInfo = chapDownloadInfos.get(0);
        // A null first entry ends the task without downloading anything.
        if (chapDownInfo == null) {
            succeed();
            return;
        }

        if ((downloadType == MODE_OPEN || downloadType == MODE_RESUME || downloadType == MODE_SYNC || downloadType == MODE_SYNC_CLOUD) && (nextChapterId == feeInfo.startIndex) && (chapDownInfo.chapterId == feeInfo.startIndex) && (!downloaded)) {
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.bookName = feeInfo.bookName;
            downloadInfo.bookId = bookId;
            downloadInfo.chapterId = chapDownInfo.chapterId;
            downloadInfo.downloadUrl = chapDownInfo.url;

            SingleDownloadTask singleDownloadTask = null;
            if (syncMode) {
                singleDownloadTask = new SingleDownloadTask(true, catalog, downloadInfo);
            } else {
                singleDownloadTask = new SingleDownloadTask(catalog, downloadInfo);
            }
            final SingleDownloadTask task = singleDownloadTask;

            task.registerObserver(new Observer2() {
                @Override
                public void update(Observable2 observable, boolean success, Object data) {
                    // The progress dialog stays up only in sync mode while the TXT reader activity
                    // is current.
                    if (!syncMode || APP.getCurrActivity() == null
                            || !(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)) {
                        APP.hideProgressDialog();
                    }
                    // Set whether or not the download succeeded, so the first-chapter path never
                    // runs twice for this task.
                    downloaded = true;

                    if (success) {
                        // Example: after chapter 5 the next round asks from 6.
                        nextChapterId = chapDownInfo.chapterId + 1;
                        if (progressInfo != null) {
                            progressInfo.currentIndex = chapDownInfo.chapterId + 1;

                            if (progressListener != null) {
                                // isEnd is true only when the server flagged the end and this was
                                // the only chapter returned.
                                progressListener.onEventProgress(progressInfo, endOfBook && chapDownloadInfos.size() == 1);
                            }
                        }

                        if (syncMode) {
                            // In sync mode nextChapterId goes back to this chapter, and the task
                            // is paused and resubmitted as a background task, so its next round
                            // requests from this chapter again.
                            nextChapterId = chapDownInfo.chapterId;
                            setPaused();
                            ReadOrderManager.getInstance().submitBackgroundTask(ChapPackDownloadTask.this);
                        }

                        // Sync mode, or a book that ends with this single chapter, closes the task
                        // through fail().
                        if (syncMode || ((endOfBook) && (chapDownloadInfos.size() == 1))) {
                            fail();
                        }

                        if (downloadType == MODE_OPEN) {
                            SerializedEpubHelper.openBook(task.getBookFilePath(), chapDownInfo.chapterId, true);
                        }
                    } else {
                        // On a failed chapter the task is removed from the manager and ended.
                        ReadOrderManager.getInstance().removeTask(ChapPackDownloadTask.this);
                        succeed();
                    }

                    // Message 920001 carries the book directory joined with the book name, and
                    // arg1 set to 1 or 0 for success.
                    Message msg = Message.obtain();
                    msg.what = 920001;
                    msg.obj = PATH.getSerializedEpubBookDir(downloadInfo.bookId) + downloadInfo.bookName;
                    msg.arg1 = success ? 1 : 0;
                    APP.sendMessage(msg);
                }
            });

            // Equivalent to syncMode || !endOfBook || more than one chapter listed. The task is
            // kept as a background task except when, outside sync mode, the book ends with this
            // one chapter.
            if (syncMode || !endOfBook || (endOfBook && chapDownloadInfos.size() > 1)) {
                ReadOrderManager.getInstance().addBackgroundTask(this);
            }

            // Sync mode runs the chapter at once. OPEN shows a cancellable dialog whose cancel
            // drops the front task, then submits it. RESUME sends 920003 first, then submits it.
            if (syncMode) {
                task.setRunning();
            } else {
                if (downloadType == MODE_OPEN) {
                    APP.showProgressDialog(AccountStrings.progressMessage, new APP.ProgressCancelListener() {
                        @Override
                        public void onCancel(Object extra) {
                            APP.hideProgressDialog();
                            ReadOrderManager.getInstance().cancelFrontTask();
                        }
                    }, null);

                    ReadOrderManager.getInstance().submitFrontTask(task);
                } else if (downloadType == MODE_RESUME) {
                    APP.sendEmptyMessage(920003);
                    ReadOrderManager.getInstance().submitFrontTask(task);
                }
            }

            // The rest of this chapter list is not queued in this call.
            return;
        }

        // Every chapter gets a SingleDownloadTask with skipDrm set, queued in order. Their IDs are
        // also grouped into comma-separated strings of ten, one DrmPackTokenTask each, added after
        // all the downloads.
        StringBuilder orders = new StringBuilder();
        List<String> batchPages = new ArrayList<String>();

        if (queue == null) {
            queue = new TaskChain();
        }

        for (int i = 0; i < chapDownloadInfos.size(); i++) {
            final ChapDownloadInfo chapter = chapDownloadInfos.get(i);
            if (i == chapDownloadInfos.size() - 1) {
                lastChapterId = chapter.chapterId;
            }

            DownloadInfo download = new DownloadInfo();
            download.bookName = feeInfo.bookName;
            download.bookId = bookId;
            download.chapterId = chapter.chapterId;
            download.downloadUrl = chapter.url;
            download.skipDrm = true;

            SingleDownloadTask task = new SingleDownloadTask(catalog, download);
            task.addObserver(new Observer2() {
                @Override
                public void update(Observable2 observable, boolean success, Object data) {
                    if (progressInfo != null) {
                        // currentIndex advances even when a chapter fails, but the listener hears
                        // only successes.
                        progressInfo.currentIndex = chapter.chapterId + 1;

                        if (progressListener != null && success) {
                            progressListener.onEventProgress(progressInfo, false);
                        }
                    }
                }
            });
            queue.addTask(task);

            // Example with IDs 1 to 23: i=0 starts "1" and i=1..9 append up to 10. i=10 stores
            // that group and starts "11", and i=20 stores 11 to 20 and starts "21". The last index
            // stores "21,22,23", giving three groups.
            if (i == 0) {
                orders.append(chapter.chapterId);
            } else if (i % 10 == 0) { // 每10个章节ID为一组
                batchPages.add(orders.toString());

                orders = new StringBuilder();
                orders.append(chapter.chapterId);
            } else {
                orders.append(",");
                orders.append(chapter.chapterId);
            }

            if (i == chapDownloadInfos.size() - 1) {
                batchPages.add(orders.toString());
            }
        }

        int count = batchPages.size();
        DrmPackTokenTask drmPackTokenTask;
        for (int i = 0; i < count; i++) {
            drmPackTokenTask = new DrmPackTokenTask(bookId, batchPages.get(i));
            queue.addTask(drmPackTokenTask);
        }

        queue.start(false);
        queue.setListener(new TaskChain.TaskChainListener() {
            @Override
            public void onComplete() {
                if (!endOfBook) {
                    nextChapterId = lastChapterId + 1;
                    if (feeInfo.endIndex == -1 || nextChapterId <= feeInfo.endIndex) {
                        setRunning();
                    } else {
                        endOfBook = true;
                        fail();
                    }
                } else {
                    // At the end of the book the final currentIndex is one past the last chapter,
                    // reported with isEnd true.
                    if (progressInfo != null) {
                        progressInfo.currentIndex = lastChapterId + 1;
                        if (progressListener != null) {
                            progressListener.onEventProgress(progressInfo, true);
                        }
                    }

                    fail();
                }
            }

            @Override
            public void onFail() {
            }
        });
    }

    @Override
    public void resume() {
        super.resume();
        // Starts a new round from nextChapterId, which only moves when a chain completes, so an
        // interrupted batch is requested again from its start.
        setRunning();
    }

    @Override
    public void setPaused() {
        super.setPaused();
        if (httpTask != null) {
            httpTask.setFinished();
        }

        if (queue != null) {
            queue.fail();
        }
    }

    @Override
    public void setFinished() {
        super.setFinished();
        if (httpTask != null) {
            httpTask.setFinished();
        }

        if (queue != null) {
            queue.fail();
        }
    }

    @Override
    protected void succeed() {
        super.succeed();
    }

    /**
     * currentIndex is one past the last chapter reported, e.g. 13 after chapter 12.
     */
    public static class DownloadProgressEvent {
        public int startIndex;
        public int endIndex;
        public int currentIndex;
    }

    /**
     * Creates or updates the shelf record for the book file. It then either reports an already
     * present file in cloud sync or queues the whole-book download in the EPUB cache helper, and
     * sends the book's download result.
     */
    private void saveBook(DownloadInfo downloadInfo, int relBookId, boolean isMessageBoxCanceled) {
        if (isMessageBoxCanceled) {
            APP.hideProgressDialog();
        }

        // A null argument returns without sending any result.
        if (downloadInfo == null) {
            return;
        }

        String bookFileName = PATH.getRealSerializedepubBookName(downloadInfo.bookName);
        String bookFilePathName = PATH.getSerializedEpubBookDir(downloadInfo.bookId) + bookFileName;

        BookItem book = DBAdapter.getInstance().queryBook(bookFilePathName);
        String bookName = FILE.getNameNoPostfix(bookFilePathName);
        // An existing record outside cloud sync, with toasts allowed, only gets a toast and a
        // success result.
        if (book != null && !catalog.isCloudSync && !catalog.notToast) {
            APP.showToast(bookName + AccountStrings.toastSuffix);
            BookStatusNotifier.sendDownloadResult(feeInfo.bookId, true);
            return;
        }

        // Status 0 when the file already exists, otherwise 3; status 0 later skips the whole-book
        // download.
        int status = 3;
        if (FILE.isExist(bookFilePathName)) {
            status = 0;
        }

        // A record is built when missing or lacking a download URL. The read position is the
        // chapter before the start, floored at 0, e.g. start 5 gives 4 and start 1 gives 0.
        if (book == null || TextUtils.isEmpty(book.mDownUrl)) {
            book = new BookItem();
            book.mFile = bookFilePathName;
            book.mName = bookName;
            book.mName = PATH.getBookNameNoQuotation(book.mName);
            book.mBookID = downloadInfo.bookId;
            book.mDownUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + downloadInfo.bookId);
            book.mReadTime = System.currentTimeMillis();
            book.mType = 24;
            book.mDownStatus = status;
            book.mDownTotalSize = 0;
            book.mReadPosition = core.createPosition(downloadInfo.chapterId - 1 > 0 ? downloadInfo.chapterId - 1 : 0, 0, false);
            book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        }

        // -2 makes the insert below run unless saveDownloadedBook changes mID first.
        book.mID = -2;

        if (catalog != null && catalog.isCloudSync) {
            if (FILE.isExist(catalog.curCoverPath)) {
                book.mCoverPath = catalog.curCoverPath;
            } else {
                // Without a cover file on disk, the cover path is derived from the cover URL for
                // this book type and id.
                book.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudBookshelfSync.getCoverUrl(book.mType, book.mBookID));
            }
        } else {
            book.mCoverPath = PATH.getCoverPathName(bookFilePathName);
            SerializedEpubHelper.saveDownloadedBook(catalog, downloadInfo, book);
        }

        if (book.mID == -2) {
            book.mID = DBAdapter.getInstance().insertUpdateBook(book, catalog.relBookId);
        }

        // A negative id from the insert means the record could not be stored; a failed result is
        // sent and nothing is downloaded.
        if (book.mID < 0) {
            BookStatusNotifier.sendDownloadResult(feeInfo.bookId, false);
            return;
        }

        if (isMessageBoxCanceled && !catalog.isCloudSync && !catalog.notToast) {
            APP.showToast(bookName + AccountStrings.toastSuffix);
        }

        BookStatusNotifier.sendDownloadResult(feeInfo.bookId, true);

        if (!catalog.isCloudSync) {
            APP.sendEmptyMessage(10110);
        }

        if (status == 0 || status == 4) {
            // With the file present in cloud sync, the book file is updated and messages 122 (with
            // the temp cloud path) and 123 (unless toasts are off) are posted.
            if (catalog.isCloudSync) {
                CloudBookshelfSync.getInstance().updateBookFile(book);

                Bundle bundle = new Bundle();
                bundle.putString("cloudBookPathTmp", catalog.cloudBookPathTmp);
                APP.sendMessage(122, book.mFile, bundle);
                if (!catalog.notToast) {
                    APP.sendMessage(123, book.mFile);
                }
            }
        } else {
            // Toasts are shown when the dialog was cancelled or in cloud sync, and never when
            // catalog.notToast is set.
            boolean isToast = (isMessageBoxCanceled || catalog.isCloudSync) && !catalog.notToast;
            SerializedEpubDownload download = new SerializedEpubDownload(isToast);
            download.mIsDownloadSyncBook = catalog.isCloudSync;
            download.mCloudTmpPath = catalog.cloudBookPathTmp;
            download.init(URL.appendURLParam(book.mDownUrl), book.mFile, 0, true);

            // Cloud-sync downloads are added with status 1 and started immediately; others are
            // added with status 2 and only queued.
            if (download.mIsDownloadSyncBook) {
                download.mDownloadInfo.downloadStatus = 1;
                ReadOrderManager.getInstance().getEpubCacheHelper().addTask(download);
                ReadOrderManager.getInstance().getEpubCacheHelper().startTask(download.mDownloadInfo.filePathName);
            } else {
                download.mDownloadInfo.downloadStatus = 2;
                ReadOrderManager.getInstance().getEpubCacheHelper().addTask(download);
            }
        }
    }

    /**
     * Only acts in sync mode. It removes the queued whole-book download under the same path
     * saveBook builds and posts messages 124 and 120 with that path.
     */
    private void removeDownloadedBook() {
        if (!syncMode || feeInfo == null) {
            return;
        }

        String bookFileName = PATH.getRealSerializedepubBookName(feeInfo.bookName);
        String bookFilePathName = PATH.getSerializedEpubBookDir(feeInfo.bookId) + bookFileName;

        EpubCacheHelper cache = ReadOrderManager.getInstance().getEpubCacheHelper();
        if (cache.hasTask(bookFilePathName)) {
            cache.removeTask(bookFilePathName);
            APP.sendMessage(124, bookFilePathName);
            APP.sendMessage(120, bookFilePathName);
        }
    }
}
