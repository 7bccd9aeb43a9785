/*
 * Represents one batch download of a chapter's media, layered on the Download base class. The
 * constructor picks a helper by type and book id, takes the token and .abk media paths from that
 * helper's path provider, and sets up the download for the media path. start stores the callback
 * and copies mMediaUrl into the download info before starting, so mMediaUrl must be set first. The
 * overridden base events forward to the callback, and the status is kept both as the base int and
 * as a DownloadStatus enum.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

public class DownloadTask extends Download implements Serializable {
    private DownloadCallback mCallback;
    public boolean isBatchTask = true;
    /**
     * Bytes received at the last progress report, used to throttle onRecv.
     */
    private int mFileCurrentSize = 0;

    public int type;
    public int mBookId;
    public String mBookName;
    public int mChapterId;
    public String mChapterName;
    public DownloadStatus mStatus;
    public int mProgress;
    public String mMediaFilePath;
    public String mMediaUrl;
    public String mMediaToken;
    public String mTokenFilePath;
    public long mFileSize;

    private BaseDownloadHelper mProcessor;

    public DownloadTask(int bookId, String bookName, int chapterId, String chapterName, int type) {
        mBookId = bookId;
        mBookName = bookName;
        mChapterId = chapterId;
        mChapterName = chapterName;
        this.type = type;
        mProcessor = DownloadHelperFactory.createHelper(type, bookId);
        mTokenFilePath = mProcessor.getPathProvider().getAlbumDirByType(String.valueOf(bookId), chapterId);
        mMediaFilePath = mProcessor.getPathProvider().getChapterFilePath(String.valueOf(bookId), chapterId);
        // The URL is left empty here; start fills it from mMediaUrl.
        init("", mMediaFilePath, 0, true, true);
    }

    public void start(DownloadCallback callback) {
        mCallback = callback;
        mDownloadInfo.mDownloadURL = mMediaUrl;
        super.start();
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        if (mCallback == null)
            return;
        mCallback.onDownloadComplete(this);
    }

    @Override
    protected void onRecv() {
        super.onRecv();

        if (mCallback == null || mDownloadInfo == null)
            return;

        // 需要大于100k 再更新
        int add = mDownloadInfo.fileCurrSize - mFileCurrentSize;
        // Example: starting from 0, a count of 150000 reports, since 150000 > 102400, and is
        // recorded; a later 200000 adds only 50000 and stays silent.
        if (add > 100 * 1024) {
            mFileCurrentSize = mDownloadInfo.fileCurrSize;
            mCallback.onProgressUpdate(this);
        }

    }

    @Override
    protected void onFileTotalSize() {
        super.onFileTotalSize();
        if (mCallback == null)
            return;
        mCallback.onFileSizeObtained(this);
    }
    
    @Override
    protected void onError() {
        super.onError();
        if (mCallback == null)
            return;
        // Errors reach the callback as ids and type plus a generic exception, not the underlying
        // cause.
        mCallback.onDownloadError(mBookId,mChapterId,type,new Exception("文件下载异常"));
    }

    public BaseDownloadHelper getProcessor() {
        return mProcessor;
    }

    public int getStatus() {
        // Gives -1 when no download info exists, and setStatus maps -1 to ERROR.
        if (mDownloadInfo != null) {
            return mDownloadInfo.downloadStatus;
        }
        return -1;
    }

    public void setStatus(int status) {

        if (mDownloadInfo != null) {
            mDownloadInfo.downloadStatus = status;
        }

        // Codes outside the listed cases update only the int status and leave mStatus unchanged.
        switch (status) {
            case -2:
                mStatus = DownloadStatus.DEFAULT;
                break;
            case -1:
                mStatus = DownloadStatus.ERROR;
                break;
            case 1:
                mStatus = DownloadStatus.RUN;
                break;
            case 2:
                mStatus = DownloadStatus.STOP;
                break;
            case 3:
                mStatus = DownloadStatus.WAIT;
                break;
            case 4:
                mStatus = DownloadStatus.FINISH;
                break;
            case 8:
                mStatus = DownloadStatus.LOADING_FEE;
                break;
            default:
                break;
        }
    }
}
