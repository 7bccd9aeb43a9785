/*
 * Runs one native directory scan over the given root paths and turns each found file that passes
 * the size and type filters into a FileIndexItem. When the scan ends, the list is sorted by the
 * sort type saved in preferences and given group headers. Items already on the shelf are then
 * marked before the list reaches the static ScanCallback. The static scanning flag is shared by
 * every instance and by FileIndexManager.startScan to refuse overlapping scans. It is set in
 * onScanStart and cleared in onScanEnd after the callback returns.
 */
package com.torbedor.iReader.local.fileindex;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.util.JNIScanDirCallback;
import com.torbedor.iReader.JNI.util.ScanTool;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileIndexScanner implements Runnable {
    private String[] paths;
    private String[] suffixes;
    private boolean wifi;
    /**
     * Static, so one listener serves every scan and it must be set before a scan ends to receive
     * the results.
     */
    private static ScanCallback callback;
    public static boolean scanning = false;
    public static final int threadCount = 4;
    /**
     * 10 * 1024 = 10240 bytes; this lower bound applies only to found files whose type id is 1.
     */
    public static final long minFileSize = 10 * 1024;// 10k

    public FileIndexScanner(String[] paths, String[] suffixes, boolean wifi) {
        this.paths = paths;
        this.suffixes = suffixes;
        this.wifi = wifi;
    }

    public static void setCallback(ScanCallback callback) {
        FileIndexScanner.callback = callback;
    }

    @Override
    public void run() {
        if (scanning) {
            return;
        }
        if (paths == null || paths.length == 0) {
            // With no roots, the callback gets null rather than an empty list, and scanning is
            // never set.
            if (callback != null) {
                callback.onScanned(null);
            }
            return;
        }
        for (int i = 0; i < paths.length; i++) {
            // Trailing slashes are stripped in the caller's array itself, e.g. "/sdcard/" becomes
            // "/sdcard".
            if (paths[i].endsWith("/")) {
                paths[i] = paths[i].substring(0, paths[i].length() - 1);
            }
        }
        scanFiles();
    }

    private synchronized void scanFiles() {
        ScanTool tool = new ScanTool(new JNIScanDirCallback() {
            private ArrayList<FileIndexItem> results = new ArrayList<FileIndexItem>();
            private FileIndexItem currentItem;

            @Override
            public void onScanStart() {
                scanning = true;
            }

            @Override
            public void onScanEnd() {
                // Results are sorted and labelled before the callback, and scanning is cleared
                // only after the callback returns, so a new scan cannot start while it runs.
                sortResults(results);
                if (callback != null) {
                    callback.onScanned(results);
                }
                scanning = false;
            }

            @Override
            public void onFind(String fname, String name, String py, int eid, long mtime, long size) {
                LOG.E("devTest", "file:" + fname + "pinyin:" + py + " fileName:" + name + " type:" + eid
                        + " size:" + size);
                // 先判断大小
                if (eid != 1 || size >= minFileSize) {
                    // 如果是wifi，还要判断是否为空和类型是否为29
                    if (!wifi || (size != 0 && eid != 29)) {
                        // Reached only when the type id is not 1 or the size is at least
                        // minFileSize. For wifi scans, the size must also be non-zero and the type
                        // id must not be 29.
                        currentItem = new FileIndexItem();
                        currentItem.mFilePath = fname;
                        currentItem.mFileName = name;
                        currentItem.mPY = py;
                        currentItem.mBookType = eid;
                        currentItem.mFileSize = size;
                        currentItem.mIsImport = false;
                        currentItem.mUIType = 0;
                        // mtime is multiplied by 1000 before it is stored, e.g. 5 becomes 5000.
                        currentItem.mCreateTime = mtime * 1000;
                        // mName keeps only the part after the last separator, so "/a/b/book.txt"
                        // gives "book.txt"; a path without a separator is used whole.
                        int index = fname.lastIndexOf(File.separator);
                        if (index >= 0) {
                            currentItem.mName = fname.substring(index + 1, fname.length());
                        } else {
                            currentItem.mName = fname;
                        }
                        results.add(currentItem);
                    }
                }
            }
        }, Util.getCpuCoreNum(), threadCount);

        // types runs parallel to suffixes: types[i] is FileItem.getBookType(suffixes[i]).
        int[] types = new int[suffixes.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = FileItem.getBookType(suffixes[i]);
        }
        tool.scanPath(paths, suffixes, types, 0);
    }

    private void sortResults(ArrayList<FileIndexItem> list) {
        if (list == null || list.size() == 0) {
            return;

        }
        boolean wifi = this.wifi;
        String sortPRefs = wifi ? "fileSortTypeIndexWifi" : "fileSortTypeIndex";
        // The preference key differs for wifi and non-wifi lists, and a missing value defaults to
        // 1, BY_DATE_ADD. The comparator is requested reversed, so dates and sizes run from
        // largest to smallest and pinyin runs A to Z.
        int type = SPHelper.getInstance().getInt(sortPRefs, 1);
        Comparator<FileIndexItem> comp = FileSortComparators.getComparator(type, true);
        {
            // An unknown sort type gives a null comparator, which leaves the list unsorted,
            // without headers and without import marks.
            if (list == null || list.isEmpty() || comp == null) {
                return;
            }

            // 执行排序
            Collections.sort(list, comp);

            // 按排序方式添加分组头
            switch (type) {
                case FileSortComparators.BY_DATE_ADD:
                    FileIndexManager.getInstance().insertTimeHeaders(list);
                    break;
                case FileSortComparators.BY_PINYIN:
                    FileIndexManager.getInstance().insertLetterHeaders(list);
                    break;
                case FileSortComparators.BY_FILE_SIZE:

                    break;
            }

            // For each shelf book that has a path, the first index item with the same mFilePath is
            // marked as imported; index items with an empty path are skipped.
            ArrayList<BookItem> shelfs = DBAdapter.getInstance().queryALLBook();
            if (shelfs == null || shelfs.size() == 0) {
                return;
            }
            for (BookItem shelf : shelfs) {
                if (TextUtils.isEmpty(shelf.mFile)) {
                    continue;
                }
                for (FileIndexItem indexItem : list) {
                    if (TextUtils.isEmpty(indexItem.mFilePath)) {
                        continue;
                    }
                    if (indexItem.mFilePath.equals(shelf.mFile)) {
                        indexItem.mIsImport = true;
                        break;
                    }
                }
            }
        }
    }

    public interface ScanCallback {
        void onScanned(ArrayList<FileIndexItem> results);
    }
}
