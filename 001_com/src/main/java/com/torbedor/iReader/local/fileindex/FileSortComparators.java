/*
 * Maps the three sort type ids used by the index lists to comparators over FileIndexItem,
 * optionally reversed with Collections.reverseOrder. FileIndexScanner asks for the reversed form
 * of whichever type is saved in preferences. An id other than 1, 2 or 3 yields null.
 */
package com.torbedor.iReader.local.fileindex;

import java.util.Collections;
import java.util.Comparator;

public final class FileSortComparators {

    public static final int BY_DATE_ADD = 1;
    public static final int BY_PINYIN = 2;
    public static final int BY_FILE_SIZE = 3;

    private FileSortComparators() {
    }

    public static Comparator<FileIndexItem> getComparator(int type, boolean isReverse) {
        Comparator<FileIndexItem> comp = null;
        switch (type) {
            case BY_DATE_ADD:
                comp = new Comparator<FileIndexItem>() {
                    @Override
                    public int compare(FileIndexItem i1, FileIndexItem i2) {
                        return compareByCreateTime(i1, i2);
                    }

                    // Orders ascending by mCreateTime. It returns -1, 0 or 1 from explicit
                    // comparisons, so no long difference is ever narrowed to int.
                    public int compareByCreateTime(FileIndexItem i1, FileIndexItem i2) {
                        if (i1.mCreateTime > i2.mCreateTime) {
                            return 1;
                        } else if (i1.mCreateTime < i2.mCreateTime) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                };
                break;
            case BY_PINYIN:
                comp = new Comparator<FileIndexItem>() {
                    @Override
                    public int compare(FileIndexItem i1, FileIndexItem i2) {
                        return compareByPinyin(i1, i2);
                    }

                    public int compareByPinyin(FileIndexItem i1, FileIndexItem i2) {
                        int result;
                        // A null pinyin orders before any non-null pinyin; two nulls are equal.
                        if (i1.mPY == null || i2.mPY == null) {
                            result = i1.mPY == null ? (i2.mPY == null ? 0 : -1) : 1;
                        } else {
                            // Non-null pinyin values compare with i2 first, which gives descending
                            // String order, so "b" sorts before "a". Once reversed, this becomes A
                            // to Z with nulls last.
                            result = i2.mPY.compareTo(i1.mPY);
                        }
                        return result;
                    }
                };
                break;
            case BY_FILE_SIZE:
                comp = new Comparator<FileIndexItem>() {
                    @Override
                    public int compare(FileIndexItem i1, FileIndexItem i2) {
                        return compareByFileSize(i1, i2);
                    }

                    // Orders ascending by mFileSize in the same three-way style as the date
                    // comparator; once reversed, the largest file comes first.
                    public int compareByFileSize(FileIndexItem i1, FileIndexItem i2) {
                        if (i1.mFileSize > i2.mFileSize) {
                            return 1;
                        } else if (i1.mFileSize < i2.mFileSize) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                };
                break;
        }
        // With isReverse false, or with an unknown type, comp is returned as is, and it may be
        // null.
        if (comp != null && isReverse) {
            return Collections.reverseOrder(comp);
        } else {
            return comp;
        }
    }
}
