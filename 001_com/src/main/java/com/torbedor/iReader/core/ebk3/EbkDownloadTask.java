/*
 * Downloads one ebk3 book file, records it in the book database and broadcasts each state change
 * by book id. Completion is gated by a bitmask: requiredMask always holds the download-finished
 * bit and gains the DRM-auth bit when initWithParams decides a DRM token is needed. completedMask
 * collects bits from onFinish and from the DRM request, and markStepDone finalizes the record only
 * once every required bit is set. The DRM request is fired by the first onRecv, which start
 * triggers at once, so initWithParams must run before start. save creates or reuses the book's
 * database record, and markStepDone later flips its status to done.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.drm.DrmFilePath;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;

import app.readorder.DrmTokenTask;
import app.readorder.ReadOrderManager;
import app.webbridge.BookStatusNotifier;
import app.webbridge.WebActionDispatcher;
import book.recommend.BookRecommendLoader;
import observer.Observable2;
import observer.Observer2;

import java.util.HashMap;

class EbkDownloadTask extends Download {
    private static final int FLAG_DOWNLOAD_FINISHED = 1;
    private static final int FLAG_DRM_AUTH          = 1 << 1;
    private static final int FLAG_SECOND_PHASE      = 2;

    private int     bookId;
    /**
     * One-shot trigger consumed by the first onRecv; needsDrmAuth keeps the decision for
     * requestDrmAuth.
     */
    private boolean drmAuthPending;
    private boolean needsDrmAuth;
    private boolean updateResourceType;
    /**
     * Bits that must all be in completedMask before the book is finalized. Example: when DRM is
     * needed this is 0b11, so onFinish alone (0b01) does not finalize, and the DRM callback's bit
     * brings it to 0b11.
     */
    private int     requiredMask = 0x00000001;
    private int     completedMask = 0x00000000;

    public EbkDownloadTask() {
    }

    /**
     * Sets up the download and reads its parameter map. DRM auth is required only when the
     * getDRMAuth entry is a Boolean true, the path's initial book type is 5 and bookVersion is an
     * Integer of at least 2. resourceType must be an Integer; a value of 1 schedules the
     * resource-type update in onRecv.
     */
    public void initWithParams(int bookId, String url, String filePathName, int cacheSize,
                         HashMap<String, Object> params) {
        super.init(URL.appendURLParam(url), filePathName, cacheSize, true);
        setParamsMap(params);
        this.bookId = bookId;
        updateResourceType = isResourceTypeOne(params.get(BookParamKeys.KEY_RESOURCE_TYPE));
        if (params != null && params.get(BookParamKeys.KEY_GET_DRM_AUTH) != null
          && 5 == FileItem.getInitBookType(filePathName)) {
            drmAuthPending = isDrmVersionValid(params.get(BookParamKeys.KEY_BOOK_VERSION),
              ((Boolean) params.get(BookParamKeys.KEY_GET_DRM_AUTH)).booleanValue());
            needsDrmAuth = drmAuthPending;
            if (drmAuthPending) requiredMask |= FLAG_DRM_AUTH;
        }
    }

    private boolean isDrmVersionValid(Object bookVersion, boolean boolObject) {
        return bookVersion != null && ((Integer) bookVersion >= 2) && boolObject;
    }

    private boolean isResourceTypeOne(Object resourceTypeModel) {
        return resourceTypeModel != null && ((Integer) resourceTypeModel) == 1;
    }

    /**
     * onRecv is called directly after super.start so the status message and any pending DRM
     * request go out without waiting for data.
     */
    @Override
    public void start() {
        notifyStarted();
        super.start();
        onRecv();
    }

    @Override
    public void pause() {
        super.pause();
        notifyPaused();
        // Starting the next queued task is posted to the application handler rather than run
        // inside pause.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                DownloadManager.getInstance().startNextWaitingTask();
            }
        });
    }

    @Override
    public void waiting() {
        LOG.I("ebk3", "waiting");
        super.waiting();
        notifyWaiting();
    }

    /**
     * Cancelling also deletes the book's database record for this path.
     */
    @Override
    public void cancel() {
        super.cancel();
        notifyCancelled();
        DBAdapter.getInstance().deleteBook(mDownloadInfo.filePathName);
    }

    /**
     * Only sets the download bit; the database status changes in markStepDone once every required
     * step is done.
     */
    @Override
    public void onFinish() {
        // 下载完毕，更新数据库
        markStepDone(FLAG_DOWNLOAD_FINISHED);
    }

    /**
     * Writes the book's database record. An existing record with the same path and book id is
     * reused only if its file lies under the default book directory and its type is not 24;
     * otherwise a new record is built. Status 3 and total size 0 are stored here; onFileTotalSize
     * and markStepDone replace them later.
     */
    @Override
    public void save() {
        int cid = 0;
        int bookType = 0;
        String oldFilePath = mDownloadInfo.filePathName;

        //如果存在, 则根据文件路径和bookID进行更新
        BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName, String.valueOf(bookId));
        if (bookItem != null && bookItem.mFile != null && !bookItem.mFile.startsWith(StorageUtil.getDefaultBookDir())) {
            // 不在默认目录下的记录不复用
            bookItem = null;
        }

        boolean update = false;
        if (bookItem != null && bookItem.mType != 24) {
            update = true;
            if (mIsDownloadSyncBook) {
                bookItem.mFile = mDownloadInfo.filePathName;
                CloudBookshelfSync.getInstance().updateBookFile(bookItem);
            } else if (!bookItem.mFile.equals(oldFilePath)) {
                // When the reused record points at a different file, the task is re-registered
                // under that record's path and restarted so the download lands where the record
                // expects.
                DownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
                if (bookItem.mFile.startsWith(StorageUtil.getDefaultBookDir())) {
                    mDownloadInfo.filePathName = bookItem.mFile;
                }
                DownloadManager.getInstance().addTask(this);
                DownloadManager.getInstance().startTask(mDownloadInfo.filePathName);
            }
        } else {
            bookItem = new BookItem();
            bookItem.mFile = mDownloadInfo.filePathName;
        }

        bookItem.mName = FILE.getNameNoPostfix(mDownloadInfo.filePathName);
        bookItem.mBookID = bookId;
        bookItem.mDownUrl = mDownloadInfo.mDownloadURL;
        bookItem.mReadTime = System.currentTimeMillis();
        // Type 5 for an epub extension, 9 for anything else.
        bookItem.mType = "epub".equalsIgnoreCase(FILE.getExt(bookItem.mFile)) ? 5 : 9;

        bookItem.mDownStatus = 3;
        bookItem.mDownTotalSize = 0;

        if (mIsDownloadSyncBook) {
            bookType = bookItem.mType;
            cid = bookItem.mBookID;
            String downUrl = CloudBookshelfSync.getCoverUrl(bookType, cid);
            String coverFilePath = FileDownloadConfig.getDownloadFullIconPathHashCode(downUrl);
            bookItem.mCoverPath = coverFilePath;
        } else {
            bookItem.mCoverPath = PATH.getCoverPathName(mDownloadInfo.filePathName);
        }
        // Each resource field falls back to 0 or an empty string when missing or of the wrong
        // type.
        Object tempObj = paramsMap.get(BookParamKeys.KEY_RESOURCE_ID);
        bookItem.mResourceId = (tempObj != null && tempObj instanceof Integer) ? (Integer) tempObj : 0;
        tempObj = paramsMap.get(BookParamKeys.KEY_RESOURCE_NAME);
        bookItem.mResourceName = (tempObj != null && tempObj instanceof String) ? (String) tempObj : "";
        tempObj = paramsMap.get(BookParamKeys.KEY_RESOURCE_TYPE);
        bookItem.mResourceType = (tempObj != null && tempObj instanceof Integer) ? (Integer) tempObj : 0;
        tempObj = paramsMap.get(BookParamKeys.KEY_RESOURCE_VERSION);
        bookItem.mResourceVersion = (tempObj != null && tempObj instanceof Integer) ? (Integer) tempObj : 0;

        boolean result;
        // Sync downloads insert or update, reused records are updated, and new records also get
        // the book source and the shelf's current class.
        if (mIsDownloadSyncBook) {
            result = DBAdapter.getInstance().insertUpdateBook(bookItem, 0) >= 0;
        } else if (update) {
            result = DBAdapter.getInstance().updateBook(bookItem) >= 0;
        } else {
            tempObj = paramsMap.get(BookParamKeys.KEY_BOOK_SRC);
            bookItem.mBookSrc = (tempObj != null && tempObj instanceof Integer) ? (Integer) tempObj : 0;
            bookItem.mClass =  ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass; //新增书籍, 放在当前分类下
            result = DBAdapter.getInstance().insertBook(bookItem) >= 0;
        }
        // The toast is shown unless notShowToast is a Boolean true. Success is reported only for a
        // non-sync download whose write returned a non-negative result; every other case reports
        // false.
        if (result && !mIsDownloadSyncBook) {
            tempObj = paramsMap.get(BookParamKeys.KEY_NOT_SHOW_TOAST);
            if(tempObj == null || !(tempObj instanceof Boolean) || !((Boolean) tempObj).booleanValue()) {
                String msg = FILE.getNameNoPostfix(mDownloadInfo.filePathName) + AccountStrings.TIP_DOWNLOAD_SUCCESS_SUFFIX;
                APP.showToast(msg);
            }
            BookStatusNotifier.sendDownloadResult(bookId, true);
        } else {
            BookStatusNotifier.sendDownloadResult(bookId, false);
        }
    }

    /**
     * Runs on every progress callback: it posts message 121 with the download info and broadcasts
     * progress only while running. It also sends the DRM request once, and retries the
     * resource-type update until the book record exists.
     */
    @Override
    protected void onRecv() {
        Message msg = new Message();
        msg.what = 121;
        Bundle b = new Bundle();
        b.putSerializable("downloadInfo", mDownloadInfo);
        msg.setData(b);

        if (mDownloadInfo.downloadStatus == Download.STATUS_RUN) {
            notifyProgress((float) mDownloadInfo.mPercentage);
        }

        APP.sendMessage(msg);
        
        if (drmAuthPending) {
            drmAuthPending = false;
            requestDrmAuth();
        }
        
        if (updateResourceType) {
            // The record may not be written yet on early calls, so the flag stays set until a
            // lookup succeeds and the recommendation refresh has run.
            BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName, String.valueOf(bookId));
            if (book != null) {
                book.mResourceType = 1;
                BookRecommendLoader loader = new BookRecommendLoader();
                loader.refresh(book, null, 0);
                updateResourceType = false;
            }
        }
    }

    /**
     * Pausing first broadcasts paused and queues the next task; then come the error broadcast,
     * message 124 carrying the cloud temp path, and message 120.
     */
    @Override
    protected void onError() {
        pause();
        notifyError();
        Bundle b = new Bundle();
        b.putString("cloudBookPathTmp", mCloudTmpPath);
        APP.sendMessage(124, mDownloadInfo.filePathName, b);
        APP.sendMessage(120, mDownloadInfo.filePathName);
    }

    /**
     * Stores the server-reported total size in the existing record; if the record is missing, only
     * an error is logged.
     */
    @Override
    protected void onFileTotalSize() {
        BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if(bookItem != null) {
            bookItem.mDownTotalSize = mDownloadInfo.fileTotalSize;
            LOG.E("onFileTotalSize:", "onFileTotalSize:" + bookItem.mDownTotalSize);
            DBAdapter.getInstance().updateBook(bookItem);
        } else {
            LOG.E("ebk3", "onFileTotalSize db error");
        }
    }

    /**
     * The step counts as done at once if the file DrmFilePath.getZyesnFile returns for the book
     * exists. Otherwise a DRM token task is submitted, and its callback sets the bit whether it
     * succeeded or not, so a failed request never blocks completion.
     */
    private void requestDrmAuth() {
        if (needsDrmAuth) {
            if (FILE.isExist(DrmFilePath.getZyesnFile(bookId))) {
                markStepDone(FLAG_DRM_AUTH);
            } else {
                DrmTokenTask drmTask = new DrmTokenTask(bookId, -9527, false);
                ReadOrderManager.getInstance().submitFrontTaskWithListener(drmTask, new Observer2() {
                    @Override
                    public void update(Observable2 observable, boolean success, Object obj) {
                        if (success) {
                            markStepDone(FLAG_DRM_AUTH);
                        } else {
                            markStepDone(FLAG_DRM_AUTH);
                        }
                    }
                });
            }
        }
    }

    /**
     * Synchronized so the download and DRM paths update the mask and run the completion check one
     * at a time. Once every required bit is set it forgets the task, sets the record's status to 0
     * and broadcasts done. It then sends message 122, and message 123 unless notShowToast is true.
     * A missing record instead reports an error with message 120.
     */
    private synchronized void markStepDone(int flag) {
        completedMask |= flag;
        if ((completedMask & requiredMask) == requiredMask) {
            DownloadManager.getInstance().forgetTask(mDownloadInfo.filePathName);
            BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
            if (bookItem == null) {
                notifyError();
                APP.sendMessage(120, mDownloadInfo.filePathName);
                return;
            }
            bookItem.mDownStatus = 0;
            DBAdapter.getInstance().updateBook(bookItem);
            notifyDone();
            APP.sendMessage(122, mDownloadInfo.filePathName);
            Object tempObj = paramsMap.get(BookParamKeys.KEY_NOT_SHOW_TOAST);
            if (tempObj == null || !(tempObj instanceof Boolean) || !((Boolean) tempObj).booleanValue()) {
                APP.sendMessage(123, mDownloadInfo.filePathName);
            }

            // A sync download hands over to the task registered under the cloud temp path;
            // otherwise the next waiting task starts.
            if (mIsDownloadSyncBook && (DownloadManager.getInstance().getTask(mCloudTmpPath) != null)) {
                DownloadManager.getInstance().getTask(mCloudTmpPath).finish();
            } else {
                DownloadManager.getInstance().startNextWaitingTask();
            }
        }
    }

    /**
     * Each notify helper broadcasts the book id, a status code and the current percentage: started
     * -2, progress 1, paused 2, waiting 3, done 4, cancelled 0, error -1.
     */
    private void notifyWaiting() {
        WebActionDispatcher.sendDownloadStatusBroadcast(bookId, 3, (float) mDownloadInfo.mPercentage);
    }

    private void notifyStarted() {
        WebActionDispatcher.sendDownloadStatusBroadcast(bookId, -2, (float) mDownloadInfo.mPercentage);
    }

    private void notifyPaused() {
        WebActionDispatcher.sendDownloadStatusBroadcast(bookId, 2, (float) mDownloadInfo.mPercentage);
    }

    private void notifyError() {
        WebActionDispatcher.sendDownloadStatusBroadcast(bookId, -1, (float) mDownloadInfo.mPercentage);
    }

    private void notifyDone() {
        WebActionDispatcher.sendDownloadStatusBroadcast(bookId, 4, (float) mDownloadInfo.mPercentage);
    }

    private void notifyProgress(float percent) {
        WebActionDispatcher.sendDownloadStatusBroadcast(bookId, 1, (float) mDownloadInfo.mPercentage);
    }

    private void notifyCancelled() {
        WebActionDispatcher.sendDownloadStatusBroadcast(bookId, 0, (float) mDownloadInfo.mPercentage);
    }
}
