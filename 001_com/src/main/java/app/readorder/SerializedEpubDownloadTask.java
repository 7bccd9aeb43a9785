/*
 * Downloads one serialized-EPUB file for a book through a Download object shared with
 * EpubCacheHelper. setRunning reuses a download the cache already tracks (getTask2 first, then
 * getTask) or builds a new one. It attaches a listener that clears the cache entry on cancel,
 * error and finish, then starts the download, makes it wait, or hands it to the cache depending on
 * the concurrency limit. Pause, resume and finish act on the same Download object.
 */
package app.readorder;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.serializedEpub.EpubCacheHelper;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

public final class SerializedEpubDownloadTask extends SerializedEpubTask {

    private int bookId;
    private String filePathName;
    private String downloadUrl;
    private String fileType;
    private Download download;
    private Download.DownloadListener listener;
    private EpubCacheHelper cache;
    private boolean cdnSwitch;

    /**
     * Uses no CDN switching and a null file type.
     */
    public SerializedEpubDownloadTask(int bookId, String downlodadUrl, String filePathName) throws Exception {
        this(bookId, downlodadUrl, filePathName, false, null);
    }

    public SerializedEpubDownloadTask(int bookId, String downloadUrl, String filePathName, boolean cdnSwitch, String fileType) throws Exception {
        // Throws for a non-positive id or an empty URL or path, then checks login state and
        // creates the book and resource directories.
        if (bookId <= 0 || StringUtil.isEmpty(downloadUrl) || StringUtil.isEmpty(filePathName)) {
            throw new Exception("bookId or downloadUrl or filePathName can not be null");
        }
        BaseAccountLogin.checkLoginState();

        this.cdnSwitch = cdnSwitch;
        this.fileType = fileType;
        this.bookId = bookId;
        this.downloadUrl = URL.appendURLParam(downloadUrl);
        this.filePathName = filePathName;
        cache = ReadOrderManager.getInstance().getEpubCacheHelper();

        FILE.createDir(PATH.getSerializedEpubBookDir(this.bookId));
        FILE.createDir(PATH.getSerializedEpubBookResDir(this.bookId));
    }

    @Override
    protected String taskKey() {
        // Includes id, path and URL, so the same file fetched from two URLs gets two keys.
        return "DownloadTask_" + bookId + "_" + filePathName + "_" + downloadUrl;
    }

    @Override
    protected int getBookId() {
        return bookId;
    }

    @Override
    public void setRunning() {
        super.setRunning();

        // Cancels the download from an earlier run before a fresh lookup.
        if (download != null) {
            download.cancel();
        }
        if (Device.getNetType() == -1) {
            fail("HTTP.NET_TYPE_INVALID");
            return;
        }
        // A download already tracked by the cache is reused, so two tasks for one path share a
        // single transfer.
        download = cache.getTask2(filePathName);
        if (download == null) {
            download = cache.getTask(filePathName);
            if (download == null) {
                download = new Download();
                download.init(downloadUrl, filePathName, 0, true, false);
                download.enableSwitchCdn(cdnSwitch);
                download.setFileType(fileType);
            }
        }

        listener = new Download.DownloadListener() {

            @Override
            public void onCancel() {
                // Cancel, error and finish each remove the entry, detach this listener and end the
                // task; finish uses fail() without a reason.
                cache.removeTask2(filePathName);
                download.removeDownloadListener(listener);
                fail("DownloadListener.onCancel");
                LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onCancel ::" + filePathName);

            }

            @Override
            public void onPause() {
                // A pause ends the task only when the entry is still tracked and a chapter-pack
                // task for this book exists in the manager.
                if ((cache.getTask2(filePathName) != null)) {
                    if (ReadOrderManager.getInstance().hasTask(SerializedEpubHelper.getChapPackTaskKey4(String.valueOf(bookId)))) {
                        fail("DownloadListener.onPause");
                    }
                }
                LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onPause ::" + filePathName);
            }

            @Override
            public void onError2(String erroCode) {
                cache.removeTask2(filePathName);
                download.removeDownloadListener(listener);
                fail("DownloadListener.onError," + erroCode);
                LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onError ::" + filePathName);
            }

            @Override
            public void onProgress(DOWNLOAD_INFO info) {
                // Each progress update is posted as message 121 with the DOWNLOAD_INFO in its
                // bundle.
                Message msg = new Message();
                msg.what = 121;
                Bundle b = new Bundle();
                b.putSerializable("downloadInfo", info);
                msg.setData(b);
                APP.sendMessage(msg);
            }

            @Override
            public void onFinish2() {
                cache.removeTask2(filePathName);
                download.removeDownloadListener(listener);
                fail();
                LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager onFinish ::" + filePathName);
            }

        };

        download.addDownloadListener(listener);
        // A tracked download starts only when fewer than the maximum are running. At the limit it
        // is set waiting unless it is already the first running download. Untracked ones are
        // handed to the cache to start.
        if ((cache.getTask2(filePathName) != null)) { // 已在队列中
            if (cache.getDownloadingCount() >= cache.getMaxConcurrent()) {
                if (cache.getFirstDownloading() != download) {
                    download.waiting();
                }
            } else {
                download.start();
            }
        } else { // 尚未加入队列
            cache.startTask(filePathName, download);
        }
    }

    @Override
    public void setFinished() {
        super.setFinished();
        if (download != null) {
            download.cancel();
        }
    }

    @Override
    public void setPaused() {
        super.setPaused();
        if (download != null) {
            // Pause and restart act only once setRunning has created a download.
            download.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (download != null) {
            download.reStart();
        }
    }
}
