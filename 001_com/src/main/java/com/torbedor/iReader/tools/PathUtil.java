/*
 * Places downloads in PATH.getFontDir by plain concatenation. Readiness does not look at type; it
 * holds once that directory lists any entry, and a missing directory counts as not ready.
 */
package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.PATH;

import java.io.File;

/**
 * 下载文件 (字体) 的存放位置
 */
public class PathUtil {

    public static String getDestinationPath(String fileName) {
        return PATH.getFontDir() + fileName;
    }

    /** 该类下载 (字体) 的目录里已有文件 */
    public static boolean isDownloadTypeReady(int type) {
        File[] files = new File(PATH.getFontDir()).listFiles();
        return files != null && files.length > 0;
    }
}
