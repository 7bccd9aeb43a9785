/*
 * Builds the comparator for a sort type: 1 by last-modified time, 2 by pinyin, 3 by file size,
 * anything else null. Each base comparator puts files before directories; asc true wraps it in
 * reverseOrder, which turns every comparison around, directories included.
 */
package com.torbedor.iReader.local.filelocal;

import com.torbedor.iReader.bookshelf.item.FileItem;

import java.util.Collections;
import java.util.Comparator;

/**
 * 文件排序比较器
 */
public final class FileSortComparators {

    private FileSortComparators() {
    }

    /**
     * With asc true for type 3, sizes 5 and 9 plus a directory come out directory, 9, 5, since the
     * base order is 5, 9, directory.
     */
    public static Comparator<FileItem> getComparator(int sortType, boolean asc) {
        Comparator<FileItem> bookSort = null;
        switch (sortType) {
            case 1: // 最近更新
                bookSort = new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem object1, FileItem object2) {
                        if (object1.isDirectory() && !object2.isDirectory()) return 1;
                        if (object2.isDirectory() && !object1.isDirectory()) return -1;

                        if (object1.mFile.lastModified() > object2.mFile.lastModified()) return 1;
                        if (object1.mFile.lastModified() < object2.mFile.lastModified()) return -1;
                        return 0;
                    }
                };
                break;
            case 2: // 按拼音排序
                bookSort = new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem object1, FileItem object2) {
                        if (object1.isDirectory() && !object2.isDirectory()) return 1;
                        if (object2.isDirectory() && !object1.isDirectory()) return -1;

                        // Compares object2 against object1, so the base order is descending pinyin
                        // and the reversed one ascending; a null pinyin sorts before any non-null
                        // one in the base order.
                        if (object1.mPY != null && object2.mPY != null) {
                            return object2.mPY.compareTo(object1.mPY);
                        }
                        if (object1.mPY == object2.mPY) return 0;
                        return object1.mPY == null ? -1 : 1;
                    }
                };
                break;
            case 3: // 按文件大小排序
                bookSort = new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem object1, FileItem object2) {
                        if (object1.isDirectory() && !object2.isDirectory()) return 1;
                        if (object2.isDirectory() && !object1.isDirectory()) return -1;
                        if (object1.mFileSize > object2.mFileSize) return 1;
                        if (object1.mFileSize < object2.mFileSize) return -1;
                        return 0;
                    }
                };
                break;
            default:
                break;
        }
        if (bookSort != null && asc) bookSort = Collections.reverseOrder(bookSort);
        return bookSort;
    }
}
