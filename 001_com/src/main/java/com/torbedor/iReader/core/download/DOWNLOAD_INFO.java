/*
 * Holds the state of one download: its URL, final and temporary file paths, sizes, percentage and
 * status, kept Serializable so it can travel as one object. The constructor picks the temporary
 * path and, based on isRange, either resumes from the existing temporary file's size or deletes
 * that file. The static helpers turn byte counts into a one-decimal percentage capped at 99, a
 * fraction capped at 1, or K/M/G text for display.
 */
package com.torbedor.iReader.core.download;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;

public class DOWNLOAD_INFO implements Serializable {

    private static final long serialVersionUID = -7571718977005301947L;

    /**
     * Shared one-decimal pattern that createProgress uses for rounding.
     */
    private final static DecimalFormat DFormat = new DecimalFormat("0.0");

    /**
     * 下载地址
     */
    public String mDownloadURL;
    /**
     * 保存文件句柄
     */
    public String mTmpFilePath;
    /**
     * 下载结束后文件句柄
     */
    public String filePathName = "";
    /**
     * 下载百分比
     */
    public double mPercentage;
    /**
     * 当前文件大小
     */
    public int fileCurrSize;
    /**
     * 文件大小
     */
    public int fileTotalSize;
    /**
     * 已下载大小
     */
    public int downloadSize;
    /**
     * 是否支持断点下载
     */
    public boolean isRange;
    /**
     * 是否使用临时文件
     */
    public boolean isCreateTmp;

    /**
     * 下载状态
     */
    public int downloadStatus;

    public DOWNLOAD_INFO(String fileSavePath, String fileUrl, int fileTotalSize, boolean isRange, boolean isCreateTmp) {
        this.isRange = isRange;
        this.isCreateTmp = isCreateTmp;
        this.mDownloadURL = URL.appendURLParam(fileUrl);
        this.filePathName = fileSavePath;
        this.fileTotalSize = fileTotalSize;
        this.downloadStatus = Download.STATUS_STOP;
        // Without a temporary file, the temporary path is the final path itself. With one, the
        // URL's hashCode is appended so different URLs saving to one path get different
        // temporaries: path /a/b with hash 123 gives /a/b123.tmp, and an empty URL gives /a/b.tmp.
        String temp = fileSavePath;
        if (isCreateTmp) {
            if (TextUtils.isEmpty(fileUrl)) {
                temp = fileSavePath;
            } else {
                temp = fileSavePath + String.valueOf(fileUrl.hashCode());
            }
            temp = createTmpPathName(temp);
        }
        mTmpFilePath = temp;
        // When resuming, the current and downloaded sizes come from the temporary file on disk,
        // cast to int, and the percentage is derived from them.
        if (isRange) {
            fileCurrSize = (int) FILE.getSize(mTmpFilePath);
            downloadSize = fileCurrSize;
            mPercentage = createProgress(this.fileTotalSize, this.fileCurrSize);
        } else {
            fileCurrSize = 0;
            mPercentage = 0;
            downloadSize = 0;
            FILE.delete(mTmpFilePath);
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
    

    /**
     * Zeroes the counters, status and total size. Both files are only marked for deletion at JVM
     * exit, not removed now, and any exception is discarded.
     */
    public void reset() {
        mPercentage = 0;
        downloadSize = 0;
        fileCurrSize = 0;
        downloadStatus = 0;
        fileTotalSize = 0;

        try {
            File srcFile = new File(filePathName);
            File descFile = new File(mTmpFilePath);

            srcFile.deleteOnExit();
            descFile.deleteOnExit();
        } catch (Exception e) {

        }
    }

    /**
     * Status 4 reports completion whatever the sizes are; otherwise the result is downloadSize
     * over fileTotalSize, capped at 1.
     */
    public double getDownloadProgress() {
        if (downloadStatus == 4) {
            return 1;
        }
        return createDownloadProgress(fileTotalSize, downloadSize);
    }

    /**
     * Returns a one-decimal percentage capped at 99.0, with a zero total giving 0. For example,
     * 512 of 1024 gives 0.5, which becomes 50.0; 1024 of 1024 is capped to 0.99, which becomes
     * 99.0. If the formatted text cannot be parsed back, the error is logged and 0 is returned.
     */
    public final static double createProgress(int totalSize, int getSize) {
        double dPerp;
        if (totalSize == 0) {
            dPerp = 0;
        } else {
            dPerp = (double) getSize / (double) totalSize;
            if (dPerp >= 0.99) {
                dPerp = 0.99;
            }
            dPerp = dPerp * 100;
        }
        try {
            return Double.parseDouble(DFormat.format(dPerp));
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return 0;
    }

    /**
     * Same ratio as a float fraction, capped at 1 instead of 0.99: 1536 of 1024 gives 1.0, and a
     * zero total gives 0.
     */
    public final static float createDownloadProgress(int totalSize, int getSize) {
        float progress;
        if (totalSize == 0) {
            progress = 0;
        } else {
            progress = (float) getSize / (float) totalSize;
        }

        try {
            return Math.min(progress, 1f);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return 0;
    }

    public final static String createTmpPathName(String filepath) {
        return filepath + ".tmp";
    }
    
    /**
     * The unit is chosen from the total alone, which must exceed one whole unit. A total of
     * 1048576 bytes therefore stays in K and shows 1024.0K, while 524288 of 2097152 gives
     * 0.50M/2.00M. Formatting uses the default locale.
     */
    @SuppressLint("DefaultLocale")
    public static final String createProgressText(int totalSize, int getSize) {
        String text = "";
        final double SIZE_G = 1024.0 * 1024.0 * 1024.0;
        final double SIZE_M = 1024.0 * 1024.00;
        double totalDSize = (double) totalSize;
        if (totalDSize / SIZE_G > 1) {
            text = String.format("%.2f", getSize / SIZE_G) + "G/" + String.format("%.2f", totalDSize / SIZE_G) + "G";
        } else if (totalDSize / SIZE_M > 1) {
            text = String.format("%.2f", getSize / SIZE_M) + "M/" + String.format("%.2f", totalDSize / SIZE_M) + "M";
        } else {
            text = String.format("%.1f", getSize / 1024.0) + "K/" + String.format("%.1f", totalDSize / 1024.0) + "K";
        }
        return text;
    }
}
