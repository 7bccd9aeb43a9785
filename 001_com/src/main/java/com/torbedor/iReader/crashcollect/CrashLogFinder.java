/*
 * Lists crash log files in the app's log directory for LogCache to pick up.
 */
package com.torbedor.iReader.crashcollect;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import sync.logupload.LogCache;

/**
 * CrashLog 收集类，查找日志目录下可读取的异常文件
 *
 */

public class CrashLogFinder extends LogCache {

    /**
     * 收集时需排除的文件后缀
     */
    public final static String CRASH_FILE_SUFFIX = ".cshiz";

    @Override
    protected List<File> loadFiles() {
        File dir = new File(PATH.getLogDir());
        if (!dir.exists()) {
            return null;
        }
        final List<File> files = new ArrayList<File>();
        dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname == null) {
                    return false;
                }
                long length = pathname.length();
                if (length <= 0) {
                    return false;
                }
                long temp = sizeLimit + length;

                if (pathname.getName().endsWith(CrashCollectConstants.logSuffix) && pathname.canRead() && (temp < startTime) && !pathname.getAbsolutePath().endsWith(CRASH_FILE_SUFFIX)) {
                    sizeLimit = temp;
                    files.add(pathname);
                    return true;
                }
                return false;
            }
        });
        return files;
    }

}
