/*
 * Drives one book download through the Download base class and reports each state change to the
 * web layer as a status code plus the current percentage. init reads the parameter map and decides
 * whether a DRM token must also be fetched. If so, completion needs two bits in mFinishFlag: the
 * file bit from onFinish and the DRM bit from downloadDRMToken or its callback. notifyFinish ORs
 * each reported bit into mDownloadFlag and acts only once every required bit is present: it marks
 * the row finished, sends the finish messages and moves on to the next task. save creates or
 * updates the bookshelf row, and the first onRecv call, which start makes itself, runs the
 * one-time DRM request and magazine save.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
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
import com.torbedor.iReader.tools.StoragePath;

import app.readorder.DrmTokenTask;
import app.readorder.ReadOrderManager;

import app.webbridge.BookStatusNotifier;
import app.webbridge.WebActionDispatcher;

import java.util.HashMap;

class EBK3Download extends Download
{
    private int mBookID;
    private boolean mIsDRM;
    private boolean mIsMagazine;
    /**
     * Starts as the file bit alone (1), so plain books finish when the file completes; init adds
     * the DRM bit when a token is needed, giving 3.
     */
    private int mFinishFlag = 1;
    /**
     * Bits reported so far through notifyFinish, compared against mFinishFlag.
     */
    private int mDownloadFlag = 0;
    private final static int FLAG_FINISH_BOOK_FILE = 0x01;
    private final static int FLAG_FINISH_DRM_FILE = 0x01 << 1;
    
    /**
     * One-shot trigger: it stays true until onRecv first runs and requests the token, while mIsDRM
     * keeps the original decision.
     */
    private boolean mToDownDRM;
    
    private final static int MIN_VERSION_EPUB_DRM = 2;    /***从此版本起（包含此版本）epub需要drm认证*/

    public EBK3Download()
    {
        super();
    }

    public void init(int bookID, String dataURL, String filePathName, int downloadProgress, HashMap<String, Object> paramsMap)
    {
        // Extra parameters are appended to the URL by URL.appendURLParam before the base class
        // stores it.
        super.init(URL.appendURLParam(dataURL), filePathName, downloadProgress, true);
        setParamsMap(paramsMap);

        mBookID = bookID;

        /** 是否是杂志*/
        mIsMagazine = isDownMagazineRecomend(paramsMap.get("resourceType"));
        
        /**EBK3书，校验版本*/
        if (paramsMap != null && paramsMap.get("getDRMAuth") != null && 5 == FileItem.getInitBookType(filePathName))
        {
            /**是否需要获取token*/
            mToDownDRM = isDownDRMToken(paramsMap.get("bookVersion"), (Boolean)paramsMap.get("getDRMAuth"));
            mIsDRM = mToDownDRM;
            if (mToDownDRM)
            {
                // With this bit required, onFinish alone leaves mDownloadFlag at 1, and (1 & 3) !=
                // 3, so the token path must also report.
                mFinishFlag |= FLAG_FINISH_DRM_FILE;
            }
        }
    }

    /**获取token,取决于版本号，版本号需在1以上*/
    private boolean isDownDRMToken(Object bookVer, boolean getDrmAuth)
    {
        // Example: bookVersion 2 with getDRMAuth true gives true, while bookVersion 1 or
        // getDRMAuth false gives false; a present but non-Integer bookVersion makes the cast throw
        // ClassCastException.
        return null != bookVer && (Integer)bookVer >= MIN_VERSION_EPUB_DRM && getDrmAuth;
    }

    /**是否是杂志*/
    private boolean isDownMagazineRecomend(Object resourceType)
    {
        // Only resourceType 1 counts, and a missing value gives false.
        return null != resourceType && (Integer)resourceType == 1;
    }

    @Override
    public void start()
    {
        // Start is broadcast before the base start, and onRecv is then called directly, so
        // listeners get an initial progress message and the one-shot DRM and magazine work runs at
        // once.
        broadcastDownloadStart();
        super.start();
        onRecv();
    }

    @Override
    public void pause()
    {
        super.pause();
        broadcastDownloadPause();
        // PauseRunnable is posted to the application handler, so its work runs later on that
        // handler, not inside this call.
        IreaderApplication.getInstance().getHandler().post(new PauseRunnable(this));

    }

    @Override
    public void waiting()
    {
        LOG.I("ebk3", "waiting");
        super.waiting();
        broadcastDownloadWait();
    }

    @Override
    public void cancel()
    {
        super.cancel();
        broadcastDownloadCancel();
        // The bookshelf row keyed by the file path is deleted, so a cancelled book leaves the
        // database.
        DBAdapter.getInstance().deleteBook(mDownloadInfo.filePathName);
    }
    
    @Override
    public void onFinish()
    {
        // This only reports the file bit; whether the book is done also depends on the DRM bit.
        notifyFinish(FLAG_FINISH_BOOK_FILE);
    }

    @Override
    public void save()
    {
        boolean havaOldItem = false;
        String oldName = mDownloadInfo.filePathName;
        BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName, String.valueOf(mBookID));
        // A stored row whose file lies outside the storage root is discarded and the book is
        // treated as new.
        if (bookItem != null && bookItem.mFile != null)
        {
            if (!bookItem.mFile.startsWith(StoragePath.getRootDir()))
                bookItem = null;
        }

        // Rows of type 24 are also treated as new and replaced.
        if (bookItem != null && bookItem.mType != 24)
        {
            // 已存在本地且不是移动端、移动端编辑书籍
            havaOldItem = true;
            if (mIsDownloadSyncBook)
            {
                bookItem.mFile = mDownloadInfo.filePathName;
                CloudBookshelfSync.getInstance().updateBookFile(bookItem);
            } else if (!bookItem.mFile.equals(oldName))
            {
                DownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
                if (bookItem.mFile.startsWith(StoragePath.getRootDir()))
                    mDownloadInfo.filePathName = bookItem.mFile;

                DownloadManager.getInstance().addTask(this);
                DownloadManager.getInstance().startTask(mDownloadInfo.filePathName);
            }
        } else
        {
            // 新增本地
            bookItem = new BookItem();
            bookItem.mFile = mDownloadInfo.filePathName;

        }

        bookItem.mName = FILE.getNameNoPostfix(mDownloadInfo.filePathName);
        bookItem.mBookID = mBookID;
        bookItem.mDownUrl = mDownloadInfo.mDownloadURL;
        bookItem.mReadTime = System.currentTimeMillis();
        // The type follows the extension of the row's file: "epub" in any letter case gives 5,
        // anything else 9.
        bookItem.mType = "epub".equalsIgnoreCase(FILE.getExt(bookItem.mFile))?5:9;
        // Rows are written with status 3 and size 0; onFileTotalSize fills in the size later, and
        // notifyFinish sets the status to 0.
        bookItem.mDownStatus = 3;
        bookItem.mDownTotalSize = 0;
        if (mIsDownloadSyncBook)
            bookItem.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudBookshelfSync.getCoverUrl(bookItem.mType, bookItem.mBookID));
        else
            bookItem.mCoverPath = PATH.getCoverPathName(mDownloadInfo.filePathName);

        Object obj = paramsMap.get("resourceId");
        // Each optional resource field falls back to 0 or "" when it is missing or of another
        // type.
        bookItem.mResourceId = obj != null && obj instanceof Integer ? (Integer) obj : 0;
        obj = paramsMap.get("resourceName");
        bookItem.mResourceName = obj != null && obj instanceof String ? (String) obj : "";
        obj = paramsMap.get("resourceType");
        bookItem.mResourceType = obj != null && obj instanceof Integer ? (Integer) obj : 0;
        obj = paramsMap.get("resourceVersion");
        bookItem.mResourceVersion = obj != null && obj instanceof Integer ? (Integer) obj : 0;

        long index;
        
        // Sync books use insertUpdateBook and existing rows use updateBook; only brand-new rows
        // get bookSrc and the current shelf class before insertBook.
        if (mIsDownloadSyncBook)
            index = DBAdapter.getInstance().insertUpdateBook(bookItem, 0);
        else if (havaOldItem)
            index = DBAdapter.getInstance().updateBook(bookItem);
        else
        {
            /** 电子书分类  目前只区分是否是数阅平台的书*/
            obj = paramsMap.get("bookSrc");
            bookItem.mBookSrc = obj != null && obj instanceof Integer ? (Integer) obj : 0;
            bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            index = DBAdapter.getInstance().insertBook(bookItem);
        }

        // A non-negative index on a non-sync book shows the toast (unless notShowToast is true)
        // and reports success; every other case reports false.
        if (index >= 0 && !mIsDownloadSyncBook)
        {
            obj = paramsMap.get("notShowToast");
            if(obj == null || !(obj instanceof Boolean) || !(boolean)(Boolean)obj)
                APP.showToast(FILE.getNameNoPostfix(mDownloadInfo.filePathName) + AppStrings.DOWNLOAD_TOAST_SUFFIX);
            BookStatusNotifier.sendDownloadResult(mBookID, true);
        } else
            BookStatusNotifier.sendDownloadResult(mBookID, false);
    }

    @Override
    protected void onRecv()
    {
        Message msg = new Message();
        msg.what = 121;
        Bundle args = new Bundle();
        args.putSerializable("downloadInfo", mDownloadInfo);
        msg.setData(args);

        // The change broadcast goes out only while the status is STATUS_RUN, but the message to
        // APP is sent on every call.
        if (mDownloadInfo.downloadStatus == Download.STATUS_RUN)
        {// 每次recv都更新
            broadcastDownloadChange((float) mDownloadInfo.mPercentage);
        }

        APP.sendMessage(msg);
        
        // The flag is cleared before the request, so later onRecv calls never submit a second
        // token task.
        if (mToDownDRM)
        {
            mToDownDRM = false;
            downloadDRMToken();
        }

        if (mIsMagazine)
        {
            // mIsMagazine is cleared only after the row is found, so the magazine save is retried
            // on later onRecv calls while the query returns null.
            BookItem item = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName, String.valueOf(mBookID));
            if (item != null)
            {
                item.mResourceType = 1;
                MagazineSaver saver = new MagazineSaver();
                saver.save(item, null, 0);
                mIsMagazine = false;
            }
        }
    }

    /**
     * pause runs first, which itself broadcasts a pause and posts PauseRunnable, so listeners see
     * the pause broadcast before the error broadcast.
     */
    @Override
    protected void onError()
    {

        // 结束进度
        pause();

        // 通知界面
        broadcastDownloadError();

        // The bundle carrying mCloudTmpPath goes with message 124, and message 120 follows it.
        Bundle bundle = new Bundle(); // 会同步书进入书架
        bundle.putString("cloudBookPathTmp", mCloudTmpPath);
        APP.sendMessage(124, mDownloadInfo.filePathName, bundle);
        APP.sendMessage(120, mDownloadInfo.filePathName);
    }

    @Override
    protected void onFileTotalSize()
    {
        // The lookup is by path only; with no row, the size is logged and never stored.
        BookItem bookItem = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (bookItem == null) {
            LOG.E("ebk3", "onFileTotalSize db error");
            return;
        }
        bookItem.mDownTotalSize = mDownloadInfo.fileTotalSize;
        LOG.E("onFileTotalSize:", "onFileTotalSize:" + bookItem.mDownTotalSize);
        DBAdapter.getInstance().updateBook(bookItem);
    }
    
    private void downloadDRMToken()
    {
        if (mIsDRM)
        {            
            // If this book's token file already exists, the DRM bit is reported at once; otherwise
            // a DrmTokenTask is submitted with a DrmTokenCallback that receives this download.
            if (FILE.isExist(DrmFilePath.getZyesnFile(mBookID)))
            {
                notifyFinish(FLAG_FINISH_DRM_FILE);
            }   
            else
            {
                DrmTokenTask task = new DrmTokenTask(mBookID, -9527, false);
                DrmTokenCallback callBack = new DrmTokenCallback(this);

                ReadOrderManager.getInstance().submit(task, callBack);
            }
        }
    }

    /**
     * Synchronized so that reports from onFinish and from the DRM path update and test
     * mDownloadFlag under one lock. Example for a DRM book: the file report gives 1 and (1 & 3) !=
     * 3, so nothing happens; the token report gives 3 and finishing proceeds.
     */
    final synchronized void notifyFinish(int finishFlag)
    {
        mDownloadFlag |= finishFlag;

        if ((mDownloadFlag & mFinishFlag) == mFinishFlag)
        {
            // 标记完成，后面会继续完成下载
            DownloadManager.getInstance().forgetTask(mDownloadInfo.filePathName);

            BookItem item = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
            if (item == null)
            {
                broadcastDownloadError();
                APP.sendMessage(120, mDownloadInfo.filePathName);
                return;
            }
            item.mDownStatus = 0;
            DBAdapter.getInstance().updateBook(item);

            broadcastDownloadFinish();
            APP.sendMessage(122, mDownloadInfo.filePathName);

            Object obj = paramsMap.get("notShowToast");
            if(obj == null || !(obj instanceof Boolean) || !(boolean)(Boolean)obj)
                APP.sendMessage(123, mDownloadInfo.filePathName);

            // For a sync book whose temp-path task is still registered, that task is finished
            // instead of starting the next waiting task.
            if (mIsDownloadSyncBook && DownloadManager.getInstance().getTask(mCloudTmpPath) != null)
            {
                DownloadManager.getInstance().getTask(mCloudTmpPath).finish();
            } else
            {
                DownloadManager.getInstance().startNextWaitingTask();
            }
        }
        
    }

    /**
     * Each broadcast helper sends mBookID, a fixed code and the current percentage: 3 wait, -2
     * start, 2 pause, -1 error, 4 finish, 1 change, 0 cancel.
     */
    private void broadcastDownloadWait()
    {
        WebActionDispatcher.sendDownloadStatusBroadcast(mBookID, 3,
                (float) mDownloadInfo.mPercentage);
        
    }

    private void broadcastDownloadStart()
    {
        WebActionDispatcher.sendDownloadStatusBroadcast(mBookID,
                -2, (float) mDownloadInfo.mPercentage);
    }

    private void broadcastDownloadPause()
    {
        WebActionDispatcher.sendDownloadStatusBroadcast(mBookID, 2,
                (float) mDownloadInfo.mPercentage);
    }

    private void broadcastDownloadError()
    {
        WebActionDispatcher.sendDownloadStatusBroadcast(mBookID, -1,
                (float) mDownloadInfo.mPercentage);
    }

    private void broadcastDownloadFinish()
    {
        WebActionDispatcher.sendDownloadStatusBroadcast(mBookID, 4,
                (float) mDownloadInfo.mPercentage);
    }

    private void broadcastDownloadChange(float speed)
    {
        WebActionDispatcher.sendDownloadStatusBroadcast(mBookID, 1, (float) mDownloadInfo.mPercentage);
    }

    private void broadcastDownloadCancel()
    {
        WebActionDispatcher.sendDownloadStatusBroadcast(mBookID, 0, (float) mDownloadInfo.mPercentage);
    }
}
