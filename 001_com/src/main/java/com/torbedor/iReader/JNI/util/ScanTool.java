/*
 * scanPath walks folders recursively on the caller's thread and reports, through the callback,
 * each file whose lower-cased name ends in one of the given suffixes. The two static helpers look
 * only one level deep: one counts a folder's plain files and the other deletes them.
 */
package com.torbedor.iReader.JNI.util;

import com.torbedor.iReader.JNI.core;

import java.io.File;
import java.util.Locale;

/**
 * Finds the books under folders by their file suffixes, and counts or empties a folder's files.
 */
public class ScanTool {
    /**
     * May be null, in which case the walk still runs but reports nothing.
     */
    private final JNIScanDirCallback mCallback;

    public ScanTool(JNIScanDirCallback callback, int cpuCores, int threadCount) {
        mCallback = callback;
    }

    /**
     * Walks each path (sub-folders too, hidden ones left out) and reports every file whose suffix
     * is one of suffixes, with the type at the same index of types.
     */
    public void scanPath(String[] paths, String[] suffixes, int[] types, int flags) {
        // Start and end are always reported as a pair, even when paths is null or finds nothing.
        if (mCallback != null) {
            mCallback.onScanStart();
        }
        if (paths != null) {
            for (String path : paths) {
                // Null entries in paths are skipped, not treated as errors.
                if (path != null) {
                    scan(new File(path), suffixes, types);
                }
            }
        }
        if (mCallback != null) {
            mCallback.onScanEnd();
        }
    }

    private void scan(File dir, String[] suffixes, int[] types) {
        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a readable folder, so a bad path ends that
        // branch quietly.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The dot test applies to folders too, so nothing under a hidden folder is visited.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                // Recursion depth equals folder nesting; sub-folders are finished before later
                // entries of this folder.
                scan(file, suffixes, types);
                continue;
            }
            // Both sides are lower-cased with Locale.US, so "Book.TXT" matches the suffix "txt".
            // Suffixes are given without the dot, which is added here.
            String name = file.getName().toLowerCase(Locale.US);
            for (int i = 0; suffixes != null && i < suffixes.length; i++) {
                if (name.endsWith("." + suffixes[i].toLowerCase(Locale.US))) {
                    if (mCallback != null) {
                        String title = file.getName();
                        int dot = title.lastIndexOf('.');
                        // Only the last dot is cut, so "a.b.txt" is reported as "a.b". A name with
                        // no dot keeps its full text.
                        if (dot > 0) {
                            title = title.substring(0, dot);
                        }
                        // The type falls back to 0 when types is null or shorter than suffixes.
                        // The time is converted from milliseconds to seconds, so 1500 becomes 1.
                        // The title goes to core.getPinYinStr for the pinyin argument.
                        mCallback.onFind(file.getAbsolutePath(), title, core.getPinYinStr(title),
                                types != null && i < types.length ? types[i] : 0,
                                file.lastModified() / 1000, file.length());
                    }
                    // Stops at the first matching suffix, so a file is reported once, with the
                    // type of the earliest matching index.
                    break;
                }
            }
        }
    }

    /** The number of files (not folders) directly in dir. */
    public static int getFileCountInDir(String dir) {
        // A missing or unreadable folder gives null here, so the count is 0. Sub-folders and their
        // contents are not counted.
        File[] files = new File(dir).listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Deletes the files (not the folders) directly in dir. */
    public static void delFilesInDir(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // Only plain files directly in dir are removed; sub-folders and their contents
                    // stay. Nothing is returned, so callers can use getFileCountInDir to see what
                    // remains.
                    file.delete();
                }
            }
        }
    }
}
