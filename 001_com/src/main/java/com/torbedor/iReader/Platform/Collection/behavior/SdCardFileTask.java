/*
 * Upload task for the files written by SettingsUploader. configure fixes the USER_STATIC topic
 * plus the directory and name prefix to scan. loadFiles then selects files from that directory for
 * the inherited LogCache logic, taking files only while their running total length stays below the
 * inherited startTime value.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import sync.logupload.LogCache;
import sync.logupload.TopicNames;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能：本地缓存文件的上传任务
 */
public class SdCardFileTask extends LogCache {

    /**
     * loadFiles skips any path ending in this extension; SettingsUploader passes a path with this
     * ending as the last configure argument.
     */
    public static final String FILE_EXTENSION = ".sdiz";

    private String filePrefix;
    private String fileDir;

    public void configure(String filePre, String id, String fileDir, String url, long lastUploadTime, int expValue, int max, String sdFilePathS) {
        super.configure(TopicNames.USER_STATIC, url, lastUploadTime, max, sdFilePathS, expValue);
        this.fileDir = fileDir;
        this.filePrefix = filePre;
    }

    @Override
    protected List<File> loadFiles() {
        File fileDir = new File(this.fileDir);
        if (!fileDir.exists()) {
            return null;
        }
        final List<File> files = new ArrayList<>();
        // Matches the names built by SettingsUploader.buildFileName, for example
        // sdfile_<prefix>_<session>_0.
        final String prefix = SettingsUploader.SD_FILE_PREFIX + "_" + filePrefix;

        // The array returned by listFiles is ignored; matches are collected into files by the
        // filter itself. A missing directory returns null instead of an empty list.
        fileDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                if (pathname.length() <= 0) {
                    return false;
                }
                // sizeLimit accumulates the lengths of files accepted so far. Example with
                // startTime 8000: a 4000 file gives 4000 and a 3000 file gives 7000, so both are
                // taken. A 2000 file would give 9000 and is skipped. A later 500 file gives 7500
                // and is still taken.
                long fileSize = sizeLimit + pathname.length();
                long length = pathname.length();
                if (pathname.getName().startsWith(prefix)
                        && pathname.canRead() && length>0 && fileSize < startTime
                        && !pathname.getAbsolutePath().endsWith(FILE_EXTENSION)) {
                    sizeLimit = fileSize;
                    files.add(pathname);
                    return true;
                }
                return false;
            }

        });
        return files;
    }

}
