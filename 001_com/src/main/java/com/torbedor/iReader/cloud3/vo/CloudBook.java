/*
 * Describes a book entry in the cloud list, extending CloudItem with its id, file name, resource
 * type and serial flag. Name, pinyin and file path are computed on first read from the other
 * fields and cached in their own fields, so later reads return the cached value until a setter
 * replaces it. Both equals and hashCode rest on mBookId alone, so two instances with the same id
 * count as one book in sets and maps.
 */
package com.torbedor.iReader.cloud3.vo;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.tools.FILE;

import java.io.Serializable;

public class CloudBook extends CloudItem implements Serializable {

    /**
     * 书籍的id
     */
    public int mBookId;

    /**
     * 文件名
     */
    public String mFileName;

    /**
     * 文件路径
     */
    public String mFilePath;

    /**
     * 书籍名称
     */
    private String mBookName;
    /**
     * 作者
     */
    public String mAuthor;
    /**
     * 资源类型
     */
    public int mResType;

    /**
     * 最后的cid
     */
    public int mLastestCid;

    public int mIsAsset;

    public int mStatus;//书籍当前状态

    public int mRelEbkId;//相关电子书id

    public long mUpdateTime;//更新时间

    public int mEpubSerial;
    private String mPinYin;
    private String mPinYinAll;

    public CloudBook() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public String getBookId() {
        return String.valueOf(mBookId);
    }

    @Override
    public String getBookName() {
        // A null or empty stored name is rebuilt from mFileName without its extension, passed
        // through PATH.getBookNameNoQuotation, and kept for later calls.
        if (null == mBookName || "".equals(mBookName)) {
            mBookName = PATH.getBookNameNoQuotation(FILE.getNameNoPostfix(mFileName));
        }
        return mBookName;
    }

    public void setBookName(String name) {
        mBookName = name;
    }

    @Override
    public String getPinYin() {
        if (mPinYin == null || mPinYin.equals("")) {
            mPinYin = core.getPinYinStr(getBookName());
        }
        return mPinYin;
    }

    /**
     * Any exception from the full pinyin lookup is swallowed and the field keeps its old value,
     * which can be null.
     */
    public String getPinYinALL() {
        try {
            if (mPinYinAll == null || mPinYinAll.equals("")) {
                mPinYinAll = SearchLocalBookUtil.getPinYin(getBookName());
            }
        } catch (Exception e) {

        }
        return mPinYinAll;
    }

    public void setPinYinAll(String pinYinAll) {
        mPinYinAll = pinYinAll;
    }

    @Override
    public String getFilePath() {
        // Only a null or empty path is derived; to make the path follow a changed mFileName or
        // mResType, clear it with setFilePath first.
        if (null == mFilePath || "".equals(mFilePath)) {
            // Type-two resources resolve to a paint path built from the book id and latest cid,
            // serial epubs go under their per-book serialized directory, and every other book
            // lives in the shared book directory.
            if (CartoonUtils.isTypeTwo(mResType)) {
                mFilePath = PATH.getPaintPath(String.valueOf(mBookId), String.valueOf(mLastestCid));
            } else {
                if (isEpubSerial()) {
                    mFilePath = PATH.getSerializedEpubBookDir(mBookId) + mFileName;
                    // .epub 与 .ebk3 结尾的连载文件都换成 .zyepub
                    if (mFilePath.endsWith(".epub")) {
                        mFilePath = mFilePath.replace(".epub", ".zyepub");
                    }
                    if (mFilePath.endsWith(".ebk3")) {
                        mFilePath = mFilePath.replace(".ebk3", ".zyepub");
                    }
                } else {
                    mFilePath = PATH.getBookDir() + mFileName;
                }
            }
        }
        return mFilePath;
    }

    public void setFilePath(String path) {
        mFilePath = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudBook book = (CloudBook) o;

        return mBookId == book.mBookId;
    }

    @Override
    public int hashCode() {
        return mBookId;
    }

    public boolean isEpubSerial() {
        return mEpubSerial == 1;
    }

    /**
     * Download state, 0 until something sets it.
     */
    public int mDownStatus = 0;
}
