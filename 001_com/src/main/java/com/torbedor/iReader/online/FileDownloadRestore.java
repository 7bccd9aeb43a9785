/*
 * Downloads a backup archive and restores it into the shared-preferences folder. init records the
 * local target path before passing the request on. The onError and onFinish hooks report the
 * outcome as BackupType.RESTORE to an optional listener.
 */
package com.torbedor.iReader.online;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ZipExtractor;

public class FileDownloadRestore extends Download
{
    private DownloadManager mListener;
    private String mPath;

    public FileDownloadRestore()
    {
        super();
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void init(String url, String fileName, int fileSize, boolean cancelAble)
    {
        // Extra parameters are appended to the URL before the base download is set up.
        url = "" + URL.appendURLParam(url);
        // The same path is later read by onFinish to extract and delete the archive.
        this.mPath = fileName;
        super.init(url, fileName, fileSize, cancelAble);
    }

    @Override
    protected void onError()
    {
        super.onError();
        if (mListener != null)
        {
            mListener.onFailure(BackupType.RESTORE);
        }
    }

    @Override
    protected void onFinish()
    {
        super.onFinish();
        // Only a successful extraction deletes the archive, reports success and posts message 621.
        // Otherwise the archive stays on disk and failure is reported.
        boolean created = new ZipExtractor().extract(mPath, PATH.getSharePrefsDir(), true);
        if (created)
        {
            FILE.delete(mPath);
            if (mListener != null)
            {
                mListener.onSuccess(BackupType.RESTORE);
            }
            APP.sendEmptyMessage(621);
        } else
        {
            if (mListener != null)
            {
                mListener.onFailure(BackupType.RESTORE);
            }
        }
    }

    /**
     * This may stay null, because every callback checks for a null listener; it must be set before
     * the download ends to hear the result.
     */
    public void setOnBackupRestoreEventListener(DownloadManager onBackupRestoreListener)
    {
        this.mListener = onBackupRestoreListener;
    }

}
