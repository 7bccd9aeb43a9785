/*
 * Opens an EPUB file through the layout core and serves its embedded resources through a
 * stream-based LayoutConfig. openBook registers this object as the chapter-patch load callback,
 * opens the file with an optional chapter-end item path from buildChapEndItem, and extracts a
 * cover when none is recorded. isBookLoading copies the book property into mBookItem, saves it,
 * inserts cover, recommendation and trial download pages, loads highlights and opens the last read
 * position. mLayoutCore, mBookItem and mBookProperty are shared across these calls.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.drm.DrmFilePath;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import server.HttpResponses;
import server.LayoutConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EpubBook extends ChapterPatchBook {

    protected String pathPrefix;
    protected InputStream resStream;

    protected EpubBook(String b) {
        super(b);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Builds one LayoutConfig on first use and reuses it. Its writeResource streams the resource
     * named by the url's path query parameter, either whole or as a byte range.
     */
    @Override
    public LayoutConfig getLayoutConfig() {
        if (mLayoutConfig == null) {
            mLayoutConfig = new LayoutConfig() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public boolean writeResource(OutputStream stream, String url,
                                             int rangeStart, int rangeEnd)
                        throws IOException {
                    Uri imageUri = Uri.parse(url);
                    String path = imageUri.getQueryParameter("path");
                    // A missing or empty path gets an error response, and nothing is read from the
                    // book.
                    if (path == null || path.equals("")) {
                        HttpResponses.writeError(stream, url);
                        return false;
                    }
                    String contentType = HttpResponses.getMimeType(path);
                    byte[] buf = new byte[10240];
                    int c = 0;
                    int cc = 0;

                    // The local res keeps this call's stream, so the finally block closes it even
                    // if the shared resStream field is replaced in the meantime.
                    final InputStream res = resStream = mLayoutCore.createResStream(path);
                    try {

                    // cc is the available() count taken before any skip, and it is used as the
                    // full length when the range end is clamped.
                    cc = resStream.available();
                    // A negative rangeStart means no range was asked for, so the whole resource
                    // follows a plain header.
                    if (rangeStart < 0) {
                        HttpResponses.writeHeader(stream, resStream.available(),
                                contentType);
                        while ((c = resStream.read(buf)) > 0) {
                            stream.write(buf, 0, c);
                        }
                        stream.flush();
                        stream.close();
                    } else {
                        resStream.skip(rangeStart);
                        // Example: with cc 1000, rangeStart 200 and rangeEnd 5000, rangeEnd is
                        // clamped to 1000 and rangeLen becomes 800.
                        if (rangeEnd > cc) {
                            rangeEnd = cc;
                        }
                        int rangeLen = rangeEnd - rangeStart;
                        HttpResponses.writeRangeHeader(stream, rangeLen,
                                contentType, rangeStart, rangeEnd, resStream.available());

                        // Each read takes the smaller of the 10240-byte buffer and the bytes still
                        // owed, and the loop stops early if the stream ends.
                        while (rangeLen > 0) {
                            c = resStream.read(buf, 0, Math.min(buf.length, rangeLen));
                            if (c <= 0) {
                                break;
                            }
                            stream.write(buf, 0, c);
                            rangeLen -= c;
                        }
                        stream.flush();
                        stream.close();
                    }

                    return false;
                    } finally {
                        res.close();
                    }
                }

                @Override
                public boolean isReady() {
                    return mLayoutCore.isBookOpened();
                }

                @Override
                public boolean supportsRange() {
                    return true;
                }

            };
        }
        return mLayoutConfig;
    }

    /**
     * True only once a book property is loaded and it marks the book as ZYEpub.
     */
    @Override
    public boolean isCached() {
        return mBookProperty != null && mBookProperty.isZYEpub();
    }

    @Override
    public boolean isZyEpubTrail() {
        return mBookProperty != null && mBookProperty.isZYEpubTrail();
    }

    @Override
    public int getBookType() {
        return 5;
    }

    @Override
    public boolean isBookLoading() {
        if (mLayoutCore == null) {
            return false;
        }
        // Refreshes the book property. When one is present, its metadata goes into mBookItem, the
        // new-chapter count is reset to 0 and the over-status set to 1, and the record is saved.
        mBookProperty = mLayoutCore.getBookProperty();
        if (mBookProperty != null) {
            mBookItem.mAuthor = mBookProperty.getBookAuthor();
            mBookItem.mName = mBookProperty.getBookName();
            mBookItem.mBookID = mBookProperty.getBookId();
            mBookItem.mType = mBookProperty.getBookType();
            mBookItem.mResourceId = mBookProperty.getBookMagazineId();
            mBookItem.mResourceType = mBookProperty.getZYBookType();
            mBookItem.mResourceName = mBookProperty.getBookMagazineName();

            mBookItem.mNewChapCount = 0;
            mBookItem.mBookOverStatus = 1;
            DBAdapter.getInstance().updateBook(mBookItem);
        }
        applyReadConfig();
        // Registers the horizontal and vertical cover pages under indices 1 and 2.
        mLayoutCore.insertCover(1, PATH.getCoverDir() + "cover.xhtml");
        mLayoutCore.insertCover(2, PATH.getCoverDir() + "cover_vertical.xhtml");
        insertRecommend();
        // 试读书插入整本下载页
        if (isZyEpubTrail()) {
            // mBookProperty is non-null here because isZyEpubTrail checks it. The download page's
            // url carries the book ID.
            String cover = PATH.getCoverDir() + "totalbookdown.xhtml";
            String url = "iReaderEpub://book?bookid=" + mBookProperty.getBookId();
            mLayoutCore.insertEpubDownload(cover, url);
        }
        loadHighlights();
        return mLayoutCore.openPosition(mLastReadPosition, mIsDirty);
    }

    @Override
    public boolean canZoom() {
        return mBookItem.isMagazine();
    }

    /**
     * Stores the open state in mReadState as well as returning it. mCoverPath is filled in only
     * while it is empty.
     */
    @Override
    protected int openBook() {
        mLayoutCore.setChapterPatchLoadCallback(this);
        int state = mLayoutCore.openBook(mBookItem.mFile, buildChapEndItem());

        if (mBookItem.mCoverPath == null || "".equals(mBookItem.mCoverPath)) {
            String coverPath = PATH.getCoverPathName(mBookItem.mFile);
            if (!new File(coverPath).exists()) {
                // The cover is extracted to a .tmp file and then copied, so coverPath is set only
                // after a successful copy. On an exception it stays empty, and the next open tries
                // again.
                String tmp = coverPath + ".tmp";
                if (core.extractCover(mBookItem.mFile, tmp)) {
                    try {
                        BitmapUtil2.copyFile(tmp, coverPath);
                        FILE.delete(tmp);
                        mBookItem.mCoverPath = coverPath;
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            } else
                mBookItem.mCoverPath = coverPath;
        }
        mReadState = state;
        return state;
    }

    /**
     * Returns the DRM chapter-end file path, or null. When the book ID is 0, the ID is read from
     * the file's own property and stored; a missing property or an ID of 0 returns null. A path is
     * returned only if the file exists.
     */
    private String buildChapEndItem() {
        String result = null;
        if (mBookItem.mBookID == 0) {
            Book_Property prop = LayoutCore.getFileBookProperty(mBookItem.mFile);
            if (prop != null) {
                if (prop.getBookId() != 0)
                    mBookItem.mBookID = prop.getBookId();
                else
                    return result;
            } else
                return result;
        }
        String tmp = DrmFilePath.getZyesnFile(mBookItem.mBookID);
        if (FILE.isExist(tmp))
            result = tmp;
        return result;
    }

}
