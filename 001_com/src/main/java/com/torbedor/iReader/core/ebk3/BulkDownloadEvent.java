/*
 * Plain data holder for a bulk chapter download: the book, its file, the chapter range, the
 * current chapter, status and download URL.
 */
package com.torbedor.iReader.core.ebk3;

import com.android.internal.util.Predicate;

public class BulkDownloadEvent {
    public int bookId;
    public String filePath;
    public int totalSize;
    public int startChapId;
    public int endChapId;
    public int currentChapId;
    public int downStatus;
    public String downUrl;

    public BulkDownloadEvent() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
