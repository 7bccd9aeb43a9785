/*
 * Adapts the generic Download to file tasks tracked by FileDownloadManager, keyed by filePathName.
 * Most lifecycle overrides run the base behaviour first and then report to the manager. For type 6
 * tasks, error, pause, cancel and finish also call startAPKWaitingTask. Tasks compare by Priority2
 * first, then by creation sequence.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.download.DownloadAttStore;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

public class FileDownload extends Download implements Comparable<FileDownload> {

    public final FileDownloadInfor mFileProperty;

    /**
     * Taken from the shared counter at construction, so a task created earlier holds a smaller
     * number and sorts first among equal priorities.
     */
    private final int mSequence = sequenceGenerator();

    public FileDownload(FileDownloadInfor property) {
        this.mFileProperty = property;
        // Initializes the base download from the property's mDownload_INFO. The manager calls
        // below use that object's filePathName as the task key.
        init(mFileProperty.mDownload_INFO);
    }

    @Override
    protected void onError() {
        super.onError();
        // Errors are reported through notifyPaused, not onChangeStatus.
        FileDownloadManager.getInstance().notifyPaused(mFileProperty.mDownload_INFO.filePathName);

        if (mFileProperty.mType == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
        LOG.I("Download", mErrorMsg);
    }

    @Override
    public void start() {
        // The URL is rewritten before the isEnabled check, so the check sees the final URL. For a
        // type 6 task that is not enabled, the temp file is deleted before super.start().
        mDownloadInfo.mDownloadURL = URL.appendURLParam(mDownloadInfo.mDownloadURL);
        if (!DownloadAttStore.getInstance().isEnabled(mDownloadInfo.mDownloadURL)) {
            if (mFileProperty.mType == 6) {
                FILE.delete(mDownloadInfo.mTmpFilePath);
            }
        }
        super.start();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
    }

    @Override
    public void waiting() {
        super.waiting();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
    }

    @Override
    public void pause() {
        super.pause();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
        if (mFileProperty.mType == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (mFileProperty.mType == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }

    @Override
    protected void onRecv() {
        super.onRecv();
        // Receiving data is reported through notifyWaiting.
        FileDownloadManager.getInstance().notifyWaiting(mFileProperty.mDownload_INFO.filePathName);
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
        if (mFileProperty.mType == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }

    /**
     * Acts on the current status. Status 1 pauses and status 2 starts. Status 4 restarts only when
     * the finished file is missing, resetting first. Any other status starts, resetting first if
     * the file is absent. The manager is then notified once more, on top of the notify that start
     * or pause already made.
     */
    protected void onChangeStatus() {
        switch (mDownloadInfo.downloadStatus) {
            case 4:
                if (!FILE.isExist(mDownloadInfo.filePathName)) {
                    mDownloadInfo.reset();
                    start();
                }
                break;
            case 1:
                pause();
                break;
            case 2:
                start();
                break;
            default:
                if (FILE.isExist(mDownloadInfo.filePathName)) {
                    start();
                } else {
                    mDownloadInfo.reset();
                    start();
                }
                break;
        }
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.mDownload_INFO.filePathName);
    }

    @Override
    protected void onFileTotalSize() {
        FileDownloadManager.getInstance().persistTask(mFileProperty.mDownload_INFO.filePathName);
    }

    protected int sequenceGenerator() {
        return FileDownloadConfig.SequenceGenerator.incrementAndGet();
    }

    /**
     * Every task reports NORMAL unless a subclass overrides this, so ordering otherwise falls back
     * to the sequence numbers.
     */
    protected Priority2 getPriority() {
        return Priority2.NORMAL;
    }

    @Override
    public int compareTo(FileDownload another) {
        final Priority2 left = getPriority();
        final Priority2 right = another.getPriority();
        // Higher priority sorts first, e.g. HIGH against NORMAL gives 1 - 2 = -1. Equal priorities
        // fall back to the difference of the values each task drew once from the shared counter.
        return left == right ? mSequence - another.mSequence : right.ordinal() - left
                .ordinal();
    }

    private enum Priority2 {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

}
