/*
 * Downloads a book's chapters in successive zip packs and unpacks each one into the chapter cache,
 * one book at a time. startDownload registers a task keyed by file path and asks the server for
 * the book's chapter range and download URL; a good answer starts a PackDownload. Each finished
 * pack is unzipped, and the task's totalSize then becomes the start chapter of the next request.
 * onFinish keeps requesting packs until it sees an end marker, the last chapter, or no progress.
 * The singleton shares tasks, channel and packDownload across these steps, and cancelDownload
 * tears down whichever request is current.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class EbkDownloadManager {
    private static EbkDownloadManager instance;
    /**
     * Active tasks keyed by the book's file path; startDownload clears it before adding, so it
     * holds at most one entry.
     */
    public LinkedHashMap<String, BulkDownloadEvent> tasks = new LinkedHashMap<>();
    private HttpChannel channel;
    private PackDownload packDownload;
    private BulkDownloadListener listener;
    /**
     * File paths of books for which at least one pack has been unpacked; a path is added after
     * each successful round and is never removed here.
     */
    private ArrayList<String> finished = new ArrayList<>();

    private EbkDownloadManager() {
    }

    public static EbkDownloadManager getInstance() {
        if (instance == null) {
            synchronized (EbkDownloadManager.class) {
                instance = new EbkDownloadManager();
            }
        }
        return instance;
    }

    public synchronized void setListener(BulkDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a chapter download for filePath unless one is already running for that path, in which
     * case it only shows a toast. Any other book's request is cancelled and the task map cleared
     * first. An info request then goes out behind a progress dialog whose cancel also cancels the
     * download.
     */
    public synchronized void startDownload(final int bookId, final int startChapId, final String filePath, int currentChap) {
        if (tasks.containsKey(filePath)) {
            APP.showToast(AccountStrings.TIP_DOWNLOADING);
            return;
        }
        cancelDownload(filePath);
        tasks.clear();
        final BulkDownloadEvent task = createTask(bookId, filePath, startChapId, 0, 0, "");
        channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask requestTask, int eventType, Object data) {
                // Only event 0 (request failed) and event 5 (response body as a String) are
                // handled; other event types are ignored.
                switch (eventType) {
                    case 0:// request failed
                        cancelDownload(task.filePath);
                        APP.hideProgressDialog();
                        APP.showToast(AccountStrings.TIP_NET_ERROR);
                        break;
                    case 5:// response received
                        handleInfoResponse((String) data, task);
                        break;
                }
            }
        });
        APP.showProgressDialog(AccountStrings.TIP_LOADING, new APP.ProgressCancelListener() {
            @Override
            public void onCancel(Object d) {
                cancelDownload(task.filePath);
            }
        }, filePath);
        // The book id is appended straight onto the info URL; the reply goes to
        // handleInfoResponse.
        channel.get2(URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + task.bookId));
    }

    // 取消下载，回收本地资源
    public synchronized void cancelDownload(String filepath) {
        // Stops both the info request and the current pack download whatever path is passed; only
        // the tasks entry is path-specific.
        if (channel != null)
            channel.cancel();
        if (packDownload != null)
            packDownload.cancel();
        tasks.remove(filepath);
        if (packDownload != null)
            packDownload.cancel();
    }

    public boolean isDownloading(String filePath) {
        return tasks.containsKey(filePath);
    }

    public boolean isFinished(String filePath) {
        return finished.contains(filePath);
    }

    /**
     * Parses the info reply and fills in the task's end chapter, download URL and download count.
     * A pack download starts only when code is 0, type is non-zero and startChapId is below
     * maxChapId. Any other reply, a missing body or required key, or malformed JSON removes the
     * task and shows a failure toast. Example: startChapId 10 with maxChapId 10 fails the range
     * check.
     */
    private void handleInfoResponse(String response, BulkDownloadEvent task) {
        APP.hideProgressDialog();
        try {
            JSONObject data = new JSONObject(response);
            int code = data.getInt("code");
            String msg = data.optString("msg", "");
            JSONObject body = data.optJSONObject("body");
            // 总章节数
            int maxChapId = body.optInt("maxChapId", 0);
            // 返回类型
            int type = body.getInt("type");
            String downUrl = body.getString("downUrl");
            String assetsInfosStr = body.getString("assetInfo");
            String filename = body.getString("fileName");
            int downloadCount = body.optInt("downloadCount", 0);
            task.endChapId = maxChapId;
            task.downUrl = downUrl;
            task.currentChapId = downloadCount;
            if (code == 0 && task.startChapId < task.endChapId && type != 0) {
                startPackDownload(task);
            } else
                throw new Exception();
        } catch (Exception ex) {
            tasks.remove(task.filePath);
            APP.showToast(AccountStrings.TIP_GET_INFO_FAILED);
        }
    }

    /**
     * Starts one pack round that asks for chapters from task.totalSize onward and saves the pack
     * as <bookId>.pack in the cache directory. Any pack left from an earlier round is deleted
     * first. The field is replaced so that cancelDownload always reaches the newest round.
     */
    private void startPackDownload(BulkDownloadEvent task) {
        packDownload = new PackDownload(task);
        String zipPath = PATH.getCacheDir() + task.bookId + ".pack";
        FILE.delete(zipPath);
        String url = task.downUrl + "&startChapID=" + task.totalSize;
        packDownload.init(URL.appendURLParam(url), zipPath, 0, true);
        packDownload.start();
    }

    /**
     * Builds and registers a task; totalSize starts equal to startChapId because it serves as the
     * cursor for the next pack request.
     */
    private BulkDownloadEvent createTask(int bookId, String filePath, int startChapId, int endChapId, int currentChapId, String downUrl) {
        BulkDownloadEvent task = new BulkDownloadEvent();
        task.bookId = bookId;
        task.filePath = filePath;
        task.currentChapId = currentChapId;
        task.downUrl = downUrl;
        task.endChapId = endChapId;
        task.startChapId = startChapId;
        task.totalSize = startChapId;
        tasks.put(filePath, task);
        return task;
    }

    /**
     * One pack round for a task; a successful round chains the next one from onFinish.
     */
    private class PackDownload extends Download {
        private BulkDownloadEvent task;
        /**
         * Set by cancel so that a round finishing afterwards stops instead of chaining another.
         */
        private boolean cancelled;
        /**
         * Set during unzipping when the pack has an "end" entry or a chapter at or beyond
         * endChapId; once set, no further round starts.
         */
        private boolean endReached = false;

        protected PackDownload(BulkDownloadEvent task) {
            this.task = task;
            this.cancelled = false;
        }

        @Override
        public void cancel() {
            cancelled = true;
            super.cancel();
        }

        @Override
        protected void onError() {
            super.onError();
            EbkDownloadManager.getInstance().cancelDownload(task.filePath);
            APP.showToast(AccountStrings.TIP_PACK_DOWNLOAD_FAILED);
        }

        /**
         * Unpacks the pack; on failure it deletes the pack, drops the task and shows a toast. On
         * success the cursor moves past chapters that Ebk3Book.isChapCacheStale reports as not
         * stale. Another round then starts if the end was not reached and the cursor is still
         * below endChapId.
         */
        @Override
        protected void onFinish() {
            boolean ret = unzipChapters(mDownloadInfo.filePathName, PATH.getChapDir(), task.bookId);
            if (!ret) {
                FILE.delete(mDownloadInfo.filePathName);
                EbkDownloadManager.this.cancelDownload(task.filePath);
                APP.showToast(AccountStrings.TIP_PACK_DOWNLOAD_FAILED);
                return;
            }
            finished.add(task.filePath);
            // A round cancelled mid-way is still recorded as finished, but it only releases the
            // task.
            if (cancelled)
                EbkDownloadManager.this.cancelDownload(task.filePath);
            else {
                // Example: after a pack for chapters 10 to 19 the cursor is 19, and chapter 19 is
                // stored at index 18. If that index is not stale the cursor moves to 20, then to
                // 21 while index 19 is not stale, and so on up to the first stale index.
                while (!Ebk3Book.isChapCacheStale(task.filePath, task.totalSize - 1))
                    task.totalSize++;
                if (!endReached && task.totalSize < task.endChapId) {
                    // false marks an intermediate round; the final call below passes true.
                    if (listener != null)
                        listener.onEventProgress(task, false);
                    startPackDownload(task);
                } else {
                    EbkDownloadManager.this.cancelDownload(task.filePath);
                    if (listener != null)
                        listener.onEventProgress(task, true);
                }
            }
        }

        /**
         * Extracts each chapter entry, named <bookId>_<chapterId>.cap, into the file
         * PATH.getChapPathName gives for chapterId minus 1, and counts each one in
         * task.downStatus. It returns true only if at least one chapter was written and the last
         * entry succeeded, so a pack holding only an "end" entry returns false. Names that can't
         * be parsed are caught by the outer catch.
         */
        private boolean unzipChapters(String srcPath, String destPathDir, int bookID) {
            byte[] buffer = new byte[4096];
            InputStream is;
            // Highest chapter id seen; it starts from the current cursor so the cursor never moves
            // backwards.
            int maxChapId = task.totalSize;
            int readLen = 0;
            boolean hasUnzipChapter = false;
            boolean ret = false;

            try {
                File fileZip = new File(srcPath);
                is = new FileInputStream(fileZip);
                ZipInputStream zis = new ZipInputStream(is);

                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    if (entryName.equalsIgnoreCase("end")) {
                        endReached = true;
                        continue;
                    }
                    File file;

                    if (!destPathDir.endsWith("/")) {
                        destPathDir = destPathDir + File.separator;
                    }

                    String cids[] = entryName.split("_");
                    int bookIDFromEntry = Integer.parseInt(cids[0]);
                    // Example: "123_45.cap" gives book 123 and chapter 45, written to index 44.
                    int chapterIDFromEntry = Integer.parseInt(cids[1].substring(0, cids[1].indexOf(".cap")));
                    if (!endReached)
                        endReached = chapterIDFromEntry >= task.endChapId;
                    if (chapterIDFromEntry > maxChapId)
                        maxChapId = chapterIDFromEntry;
                    task.downStatus++;
                    String entryFileName = PATH.getChapPathName(bookIDFromEntry, chapterIDFromEntry - 1);
                    file = null;
                    FileOutputStream fos;
                    try {
                        file = new File(entryFileName);
                        if (!entry.isDirectory()) {
                            if (!file.exists()) {
                                file.getParentFile().mkdirs();
                            }
                            file.createNewFile();
                            fos = new FileOutputStream(file);
                            while ((readLen = zis.read(buffer, 0, buffer.length)) != -1) {
                                fos.write(buffer, 0, readLen);
                            }
                            fos.close();
                        } else {
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                        }
                        hasUnzipChapter = true;
                    } catch (IOException ex) {
                        // A write failure deletes the partial chapter file and stops extraction,
                        // so the round is reported as failed.
                        LOG.e(ex);
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                        ret = false;
                        break;
                    }
                    ret = true;
                }

                zis.close();
                is.close();
            } catch (Exception ex) {
                LOG.e(ex);
                ret = false;
            }
            // If no entry went past the cursor, endChapId is lowered to the cursor so onFinish
            // stops; otherwise the cursor jumps to the highest chapter. Example: cursor 10 and
            // entries up to 19 give cursor 19.
            if (task.totalSize == maxChapId)
                task.endChapId = maxChapId;
            else
                task.totalSize = maxChapId;
            return ret && hasUnzipChapter;
        }
    }
}
