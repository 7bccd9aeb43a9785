/*
 * Exposes PATH.getWorkDir unchanged as the application's data root.
 */
package com.torbedor.iReader.tools;

import com.torbedor.iReader.app.PATH;

/**
 * 应用数据的根目录
 */
public class StoragePath {

    public static String getRootDir() {
        return PATH.getWorkDir();
    }
}
