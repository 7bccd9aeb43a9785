/*
 * Base type for every item of the batch download lists. Subclasses supply the identity (book id
 * and name, chapter id and name, type) and the equality checks. The check state and download
 * status are plain public fields. The default methods do nothing or return null or false, so a
 * subclass overrides only what its kind uses.
 */
package com.torbedor.iReader.batch.model;

import java.io.Serializable;

/**
 * An item of the batch download lists (an audio chapter or album, a comic chapter or comic):
 * its check state in the selection lists, its download state, and what identifies it.
 *
 * @param <T> the item's own type, for {@link #checkEquals(Object)}
 */
public abstract class DownloadData<T> implements Serializable {
    /** 0 unchecked, 1 checked, 2 disabled (already downloaded or queued). */
    public int mCheckStatus;
    /** The status of the item's download task. */
    public int downloadStatus;

    public int getCheckedStatus() {
        return mCheckStatus;
    }

    public void setCheckStatus(int checkStatus) {
        mCheckStatus = checkStatus;
    }

    public abstract String getBookId();

    public abstract String getBookName();

    public abstract int getChapterId();

    public abstract String getChapterName();

    public abstract int getType();

    public abstract boolean checkEquals(T data);

    public abstract boolean checkEquals(String bookId, int chapterId);

    /**
     * Numeric book ids are turned into text first, so checkEquals(12, 3) asks checkEquals("12",
     * 3).
     */
    public boolean checkEquals(int bookId, int chapterId) {
        return checkEquals(String.valueOf(bookId), chapterId);
    }

    /** The size in bytes, as text; null where the item has none. */
    public String getFileSize() {
        return null;
    }

    public void setDownloaded() {
    }

    public void setNeedsDownload() {
    }

    /** Whether the item is bought or free. */
    public boolean isAsset() {
        return false;
    }

    public void setAsset(boolean asset) {
    }
}
