/*
 * Downloads a backup archive and restores it. The URL gets the common parameters and the zip is
 * saved at the given local path. On completion the archive is extracted into the
 * shared-preferences directory and then deleted, the listener hears of success and message 621 is
 * sent. Download or extraction failures reach the listener as RESTORE failures.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ZipExtractor;

public class FileDownloadRestore extends Download {
    private String mPath;
    private BackupRestoreListener mListener;

    /**
     * @param resId 网络路径
     * @param path  本地路径
     */
    @Override
    public void init(String resId, String path, int fileSize, boolean isDownLoad) {
        // 追加公共参数
        String url = "" + URL.appendURLParam(resId);

        // Same path as the pathName given to super, so it names the finished archive.
        mPath = path;
        // isDownLoad is passed as isRange. When it is false, the temporary file is deleted at each
        // start and the download begins at byte 0.
        super.init(url, path, fileSize, isDownLoad);
    }

    @Override
    protected void onError() {
        // super sets STATUS_PAUSE and notifies the generic listeners before the backup listener is
        // told.
        super.onError();
        if (mListener != null) {
            mListener.onFailure(BackupRestoreAction.RESTORE);
        }
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        ZipExtractor extractor = new ZipExtractor();
        // The archive is deleted only after a successful extraction; on failure it stays at mPath.
        if (extractor.extract(mPath, PATH.getSharePrefsDir(), true)) {
            FILE.delete(mPath);
            if (mListener != null) {
                mListener.onSuccess(BackupRestoreAction.RESTORE);
            }
            APP.sendEmptyMessage(621);
        } else {
            if (mListener != null) {
                mListener.onFailure(BackupRestoreAction.RESTORE);
            }
        }
    }

    public void setOnBackupRestoreEventListener(BackupRestoreListener l) {
        mListener = l;
    }
}
