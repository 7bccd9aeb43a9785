/*
 * Extends a link share request with a local book file path and book metadata. hasFile reports
 * whether that path is non-empty and exists on disk, and getImage keeps the parent's loading
 * unchanged.
 */
package com.torbedor.iReader.Platform.Share;

import android.graphics.Bitmap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

public class MessageReqBook extends MessageReqLink {
    public String mFilePath;
    public String mAuthor;
    public String mBookName;
    public int mBookId;

    public MessageReqBook(String title, String content, String summary, String pos, String type, String imageURL, String linkUrl,
                          String filepath) {
        super(title, content, summary, pos, type,imageURL,linkUrl);
        mFilePath = filepath;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The empty check runs first, so FILE.isExist is never called with a null or empty path.
     */
    public boolean hasFile() {
        return !StringUtil.isEmpty(mFilePath) && FILE.isExist(mFilePath);
    }

    /**
     * Returns the parent's result unchanged.
     */
    @Override
    public Bitmap getImage() {
        return super.getImage();
    }
}
