/*
 * Singleton that downloads chapter packages for a book, one current PackageDownload at a time,
 * kept in a shared field. startPackageDownload turns the 1-based chapter range into a 0-based one,
 * drops any single-chapter fee or download task for the first chapter, registers the package and
 * starts it or first sends a fee request. A finished package is followed by startNextPackage,
 * which builds the next package from the previous one, and finishPackageDownload asks the app to
 * open the book at a chapter and clears the field. The progress counts and the cancel dialog all
 * read that same field.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Message;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

public final class Ebk3ResourceManager extends DownloadTaskManager {
    private static Ebk3ResourceManager instance;
    // 暂停
    private boolean paused = false;
    private boolean autoStart = true; // 是否自动开始下载
    private boolean wasDownloading; // 当前是否正在下载章节

    /**
     * Current package, or null when none is active; replaced by startNextPackage and cleared by
     * finishPackageDownload.
     */
    private PackageDownload packageDownload;
    public static final int TYPE_PACKAGE = 3;

    private Ebk3ResourceManager() {
        initTaskMap();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static Ebk3ResourceManager getInstance() {
        if (instance == null) {
            synchronized (Ebk3ResourceManager.class) {
                instance = new Ebk3ResourceManager();
            }
        }
        return instance;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Records whether ChapDownloadManager already had chapters queued, for use by
     * finishPackageDownload, and clears the paused flag. Returns the package path, or an empty
     * string when the range is invalid.
     */
    public synchronized String startPackageDownload(int bookId, String price, int startChapId, int endChapId,
                                                    String url, String downUrlSite, String filePath) {
        // 是否正在下载章节
        wasDownloading = ChapDownloadManager.getInstance().isQueued();
        paused = false;
        // 包结束编号
        int packageEnd = endChapId - 1;
        // 包开始编号
        int packageStart = startChapId - 1;
        // Example: start 1 and end 10 become 0 and 9 and go on; a start of 0 becomes -1, and a
        // start above the end also fails, both returning "".
        if (packageStart < 0 || packageEnd < 0 || packageStart > packageEnd) {
            return "";
        }
        String packDownUrlBookPath = PATH.getPACKPathName(bookId, packageStart);
        // 章节下载需要的filePath
        String firstChapPath = PATH.getChapPathName(bookId, packageStart);
        // 去掉该章节的计费任务
        FeeManager.getInstance().setDownloadUrl(firstChapPath);
        // 删除该章节下载任务
        ChapDownloadManager.getInstance().forgetTask(firstChapPath);
        // An existing package for this path is returned as is, after the first chapter's fee and
        // download tasks have already been dropped.
        if (hasTask(packDownUrlBookPath)) {
            return packDownUrlBookPath;
        }
        // 包缓存首章从下载首章开始
        packageDownload = new PackageDownload();
        packageDownload.init(bookId, packageStart, packageStart, packageEnd, downUrlSite, filePath, packDownUrlBookPath);

        // 是否自动开始下载
        if (!autoStart) {
            packageDownload.downloadClose();
        }

        addTask(packageDownload);
        // Appends price and bookId, joined with "&" when the URL has a "?" after its first
        // character and with "?" otherwise. Example: "pay?x=1", price "5", book 7 gives
        // "pay?x=1&price=5&bookId=7".
        StringBuffer appendParams = new StringBuffer();
        appendParams.append("price=" + price);
        appendParams.append("&bookId=" + bookId);
        boolean hasPayUrl = !TextUtils.isEmpty(url);
        if (hasPayUrl && url.indexOf("?") > 0) {
            url += "&" + appendParams.toString();
        } else if (hasPayUrl) {
            url += "?" + appendParams.toString();
        }
        // Without a pay URL the package starts now; with one, FeeManager gets request type 6 keyed
        // by the package path.
        if (!hasPayUrl) {
            packageDownload.start();
        } else {
            FeeManager.getInstance().startRequest(url, packDownUrlBookPath, 6);
        }
        return packDownUrlBookPath;
    }

    public String downloadChapters(int bookId, String price, int startChapId, int endChapId, String payUrl,
                                   String downloadUrl, String filePath) {
        return startPackageDownload(bookId, price, startChapId, endChapId, payUrl, downloadUrl, filePath);
    }

    /**
     * The next package keeps the previous one's opening chapter, end chapter, site, book path and
     * closed state, and starts from the chapter where the previous one stopped.
     */
    public synchronized void startNextPackage(PackageDownload download) {
        int nextStartChapId = download.getNextStartChapId();
        int bookId = download.getBookID();
        String packDownUrlBookPath = PATH.getPACKPathName(bookId, nextStartChapId);
        String firstChapPath = PATH.getChapPathName(bookId, nextStartChapId);
        ChapDownloadManager.getInstance().forgetTask(firstChapPath);
        packageDownload = null;
        packageDownload = new PackageDownload();
        // 是否自动开始下载
        if (!download.isOpen()) {
            packageDownload.downloadClose();
        }
        packageDownload.init(bookId, download.getOpenBookChapID(), nextStartChapId,
                download.getEndChapID(), download.getDownURLSite(), download.getBookFullPath(), packDownUrlBookPath);
        if (packageDownload != null) {
            packageDownload.start();
        }
    }

    /**
     * Restarts the current package by its file path; does nothing when there is none.
     */
    public synchronized void resumeDownload() {
        if (packageDownload != null) {
            startTask(packageDownload.mDownloadInfo.filePathName);
        }
    }

    /**
     * Chapters already passed, counted from the opening chapter. Example: opened at 0 and now
     * starting at 4 gives 4.
     */
    public synchronized int getDownloadedCount() {
        if (packageDownload == null)
            return 0;
        return packageDownload.getStartChapID() - packageDownload.getOpenBookChapID();
    }

    /**
     * Full span of the run. Example: opened at 0 with end 9 gives 9; 0 when there is no package.
     */
    public int getTotalCount() {
        if (packageDownload == null)
            return 0;
        return packageDownload.getEndChapID() - packageDownload.getOpenBookChapID();
    }

    /**
     * No dialog is shown for a closed package. Cancelling removes the task and, if the book file
     * already exists, finishes at the chapter the package opened with.
     */
    public void showPackageDownloadDialog(String path, String title) {
        if (packageDownload != null && !packageDownload.isOpen()) {
            return;
        }

        APP.showProgressDialog(path, new APP.ProgressCancelListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onCancel(Object obj) {
                Ebk3ResourceManager.getInstance().removeTask((String) obj);
                if (packageDownload != null && FILE.isExist(packageDownload.getBookFullPath())) {
                    int bookId = packageDownload.getBookID();
                    int openBookChapId = packageDownload.getOpenBookChapID();
                    String bookPath = packageDownload.getBookFullPath();
                    String chapPath = PATH.getChapPathName(bookId, openBookChapId);
                    finishPackageDownload(bookPath, chapPath, bookId, openBookChapId);
                }
            }

        }, title);
    }

    /**
     * For a closed package it returns at once and leaves the field set. Otherwise, when the book
     * file exists the app is told to open the chapter, and in both cases the current package is
     * cleared.
     */
    public void finishPackageDownload(String bookPath, String currentChapPath, final int bookId, final int currentChapId) {
        if (packageDownload != null && !packageDownload.isOpen()) {
            return;
        }
        if (FILE.isExist(bookPath)) {
            //如果存在等待队列，包缓存书就不抢占了
            if (wasDownloading) {
                // Chapter downloads were queued when the package began, so the chapter path goes
                // out as message 111 instead of an immediate read.
                Message msg = new Message();
                msg.what = 111;
                msg.obj = currentChapPath;
                APP.sendMessage(msg);
            } else {
                ChapDownloadManager.sendChapReadMessage(bookPath, currentChapId, true);
            }
        }
        packageDownload = null;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Removes the current package's task only when it has a non-empty path; the field itself is
     * left as is.
     */
    public void removeInvalidPackage() {
        if (packageDownload != null
                && !StringUtil.isEmpty(packageDownload.mDownloadInfo.filePathName)) {
            removeTask(packageDownload.mDownloadInfo.filePathName);
        }
    }
}
