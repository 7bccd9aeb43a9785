/*
 * Lists the files of one directory that match the given extensions, sorts them by the saved sort
 * type, adds letter headers for pinyin sorting, marks files already in the book database as
 * imported and hands the list to the listener. Items are reported one by one through onItemScanned
 * while listFiles runs, then together through onScanFinished, all on the thread running run.
 */
package com.torbedor.iReader.local.filelocal;

import android.text.TextUtils;

import app.browser.ExtensionFilter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 本地书扫描任务
 */
public class FileScanTask implements Runnable {

    public static final long SIZE_THRESHOLD = 10 * 1024L;
    public interface ScanListener {
        public void onScanFinished(ArrayList<FileItem> out, boolean finished);
        public void onItemScanned(FileItem item, int count);
        public void onScanStart(boolean refresh);
    }
    
    private String[] extensions;
    private String path;
    private ScanListener listener;
    /**
     * Counts only scanned items whose canImport is true; reset at each scan and passed to
     * onItemScanned.
     */
    private int scannedCount;
    private boolean cancelled = false;

    public FileScanTask(final String directory, final String[] types, final ScanListener listener) {
        path = directory;
        extensions = types;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        // Drops one trailing slash, so /sdcard/ becomes /sdcard.
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        ArrayList<FileItem> list = scanDirectory();
        try {
            // Default 2 is pinyin order; asc true selects the reversed comparator.
            int sortType = SPHelper.getInstance().getInt("fileSortType", 2);
            Comparator<FileItem> bookSort = FileSortComparators.getComparator(sortType, true);
            // Returns inside the try still reach finally, so onScanFinished always fires: with
            // null when the scan failed, unsorted when the sort type has no comparator.
            if (list == null || list.isEmpty() || bookSort == null) return;
            Collections.sort(list, bookSort);
            switch (sortType) {
                case 2: {// 进行字符选择列表数据的处理
                    FileLocalManager.getInstance().addTitleHeaders(list);
                    break;
                }
            }
            DBAdapter book = DBAdapter.getInstance();
            ArrayList<BookItem> hasImportList = book.queryALLBook();
            if (hasImportList == null || hasImportList.size() == 0) return;
            // Each database book marks the first scanned item with an equal path as imported;
            // items with an empty path are skipped.
            for (BookItem item : hasImportList) {
                if (TextUtils.isEmpty(item.mFile)) continue;
                for (FileItem fileItem : list) {
                    if (TextUtils.isEmpty(fileItem.getFullPath())) continue;
                    if(fileItem.getFullPath().equals(item.mFile)){
                        fileItem.mImport = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (listener != null) listener.onScanFinished(list, true);
        }
    }

    /**
     * Returns null after a NullPointerException or SecurityException; the listFiles result is
     * ignored because the filter adds each accepted, readable file to items.
     */
    private ArrayList<FileItem> scanDirectory() {
        try {
            scannedCount = 0;
            
            File file = new File(path);
            if (file.exists() && file.isDirectory() || !path.equals("/")){
                final ArrayList<FileItem> items = new ArrayList<FileItem>();
                file.listFiles(new ExtensionFilter(extensions, true) {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (cancelled) return false;
                        // lastFile, from ExtensionFilter, is read only after super.accept has run
                        // for this entry.
                        boolean isDoc = super.accept(dir, name);
                        if (isDoc) {
                            if (cancelled) return false;
                            // 这里要考虑到扫描过程中，文件权限被修改的情况
                            if (!lastFile.canRead()) return false;
                            FileItem item = new FileItem(lastFile);
                            items.add(item);
                            if (item.canImport()) scannedCount++;
                            if (listener != null) listener.onItemScanned(item, scannedCount);
                        }
                        return isDoc;
                    }
                });
                return items;
            }
        } catch (NullPointerException e) {
            LOG.e(e);
        } catch (SecurityException e) {
            LOG.e(e);
        }

        return null;
    }

}
