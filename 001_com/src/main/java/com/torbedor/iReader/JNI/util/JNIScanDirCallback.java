/*
 * ScanTool.scanPath calls onScanStart once, then onFind for each matching file, then onScanEnd
 * once, even when it is given no paths.
 */
package com.torbedor.iReader.JNI.util;

/**
 * Hears a directory scan: its start, each matching file (path, name, pinyin of the name, book
 * type, modification time in seconds, size in bytes) and its end.
 */
public interface JNIScanDirCallback {
    void onScanStart();

    void onFind(String fname, String name, String py, int eid, long mtime, long size);

    void onScanEnd();
}
