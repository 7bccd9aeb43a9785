/*
 * A plain holder, filled for each shelf row the search plugin looks at.
 */
package com.torbedor.iReader.plugin.search;

/**
 * A shelf book as the search plugin sees it: row id, name, file, cover, type, ids and download
 * state (4 = complete).
 */
public class LocalSearchBookInfo {
    public long mID;
    public String mBookName;
    public String mBookPath;
    public String mCoverPath;
    public int mType;
    public int mBookId;
    public String mBookAuth;
    public int mDownloadStatus;
    /**
     * Progress of a download that is not yet complete; read it together with mDownloadStatus.
     */
    public float mDownloadPercent;
}
