/*
 * Per-task callbacks; the error callback carries the book, chapter and type ids and the exception
 * rather than the task object.
 */
package com.torbedor.iReader.core.download.logic;

/**
 * Lifecycle of one chapter download task.
 */
public interface DownloadCallback {
    void onDownloadComplete(DownloadTask task);

    void onFileSizeObtained(DownloadTask task);

    void onProgressUpdate(DownloadTask task);

    void onDownloadError(int bookId, int chapterId, int type, Exception e);
}
