/*
 * Answers storage questions for the app. Availability needs shared external storage to be mounted
 * and the app's external files directory to be writable. Free space is measured on the partition
 * holding PATH.getWorkDir, and directory getters return either that work tree or public external
 * locations. Most methods are aliases of hasSdcard, getStorageRootPath, PATH.getWorkDir or
 * hasMinFreeSpace, so changing one of those targets changes every alias.
 */
package com.torbedor.iReader.tools;

import android.os.Environment;
import android.os.StatFs;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import java.io.File;

/**
 * 存储: 外部存储是否可用, 剩余空间, 常用目录. 路径以 "/" 结尾.
 */
public class StorageUtil {

    /** 下载等需要的最少剩余空间 */
    private static final long MIN_FREE_SPACE = 20L * 1024 * 1024;

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageWritable() {
        File dir = APP.getAppContext().getExternalFilesDir(null);
        // mkdirs is tried when the directory cannot be written, so a first call may create it. A
        // null directory, which getExternalFilesDir returns when shared storage is unavailable,
        // counts as not writable.
        return dir != null && (dir.canWrite() || dir.mkdirs());
    }

    /** 应用的外部目录可读写 */
    public static boolean hasSdcard() {
        return isExternalStorageMounted() && isExternalStorageWritable();
    }

    /** showTip 为 true 时不可用要提示 */
    public static boolean hasSdcard(boolean showTip) {
        boolean has = hasSdcard();
        // The tip is shown only when storage is missing and showTip is true; the returned value is
        // the same either way.
        if (!has && showTip) APP.showToast("SD card not available");
        return has;
    }

    public static boolean hasSdCard() {
        return hasSdcard();
    }

    public static boolean isSdcardAvailable() {
        return hasSdcard();
    }

    public static boolean isSdcardAvailable(boolean showTip) {
        return hasSdcard(showTip);
    }

    public static boolean isAvailable() {
        return hasSdcard();
    }

    public static boolean isExternalReady() {
        return hasSdcard();
    }

    public static boolean isStorageAvailable() {
        return hasSdcard();
    }

    public static boolean isStorageReady(boolean showTip) {
        return hasSdcard(showTip);
    }

    /** 外部存储根目录 */
    public static String getStorageRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }

    public static String getSdCardPath() {
        return getStorageRootPath();
    }

    public static String getSdCardDir() {
        return getStorageRootPath();
    }

    public static String getStorageDir() {
        return getStorageRootPath();
    }

    /** 应用的工作目录 */
    public static String getStoragePath() {
        return PATH.getWorkDir();
    }

    public static String getRootPath() {
        return PATH.getWorkDir();
    }

    public static String getDefaultStoragePath() {
        return getStorageRootPath();
    }

    public static String getReservedDir() {
        return PATH.getWorkDir();
    }

    public static String getDefaultBookDir() {
        return PATH.getBookDir();
    }

    public static String getDefaultBackupPath() {
        return PATH.getBackupDir();
    }

    public static String getAvatarPath() {
        return PATH.getCacheDir() + "avatar";
    }

    public static String getCameraPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Camera" + File.separator;
    }

    /** path 所在分区的可用字节数 */
    public static long getAvailableSize(String path) {
        try {
            // A path that does not exist yet is walked up to its nearest existing parent, so a
            // planned download folder still reports its partition. No existing ancestor, or a
            // StatFs failure, gives 0.
            File dir = new File(path);
            while (dir != null && !dir.exists()) dir = dir.getParentFile();
            return dir == null ? 0 : new StatFs(dir.getAbsolutePath()).getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getAvailableSpace() {
        return getAvailableSize(getStoragePath());
    }

    public static long getFreeSpace() {
        return getAvailableSpace();
    }

    /** 可用空间 (MB) */
    public static long getSdcardSpace() {
        // Integer division truncates, e.g. 20971519 bytes reports 19 MB.
        return getAvailableSpace() / 1024 / 1024;
    }

    public static boolean hasMinFreeSpace() {
        return getAvailableSpace() >= MIN_FREE_SPACE;
    }

    public static boolean hasEnoughFreeSpace() {
        return hasMinFreeSpace();
    }

    public static boolean hasEnoughSpace() {
        return hasMinFreeSpace();
    }

    /** 是否能放下 sizeMb 兆的文件 (另留最少剩余空间) */
    public static boolean hasEnoughSpace(double sizeMb) {
        // The request is converted to bytes and the reserve is added: 1.5 MB needs 1572864 +
        // 20971520 = 22544384 bytes available.
        return getAvailableSpace() >= (long) (sizeMb * 1024 * 1024) + MIN_FREE_SPACE;
    }
}
