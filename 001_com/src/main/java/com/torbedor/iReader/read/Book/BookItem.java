/*
 * Holds one book's shelf and database record as public mutable fields. The file-path constructor
 * marks the record as not yet stored and derives a display name from the path. The pinyin getters
 * compute their values from `mName` on first use and cache them in the fields.
 */
package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;

import java.util.Calendar;

public class BookItem {

    // 元数据
    public long mID;
    public String mFile;
    public String mCharset;
    public String mName;  // 书架显示使用的名字
    public String mAuthor;
    public String mPublisher;
    public String mISBN;
    public int mType;
    public int mBookID;
    public String mClass = "书架";

    // 阅读位置及进度
    public int mReadZoom;
    public String mReadPosition;
    public float mReadPercent;
    public long mLastDate; // 最后修改时间

    public String mLastUploadDate;   // 云备份上传日期
    public String mLastRestoreDate;  // 云恢复日期
    public String mPinYin;
    public String mPinYinAll;

    public String mDownUrl;
    public String mPicUrl;       // 封面
    public int mReadTotalTime;   // 已读时长
    public int mNewChapCount;    // 新章节
    public int mShelfOrderWeight;//书架排序权重
    public int mAutoOrder;
    public long mLastUpdateDate;           //更新时间
    public int mBookSrc;                //书籍来源, 4：本地
    public int mBookOverStatus = 0;                //是否完结,0,未完结,1完结
    public String mCoverPath;    //封面path
    public String mTags;         //标签
    public String mLastPageTitle;   //最后一页标题
    public float mReadOffsetX;//横向百分比，用于横向滚动还原
    public float mReadOffsetY;//竖向百分比, 用于纵向滚动还原

    public long mReadTime;  // 本次阅读时长
    public String mReadSumary;  // 本次阅读摘要
    public int mDownTotalSize;
    public int mDownStatus;     // 下载状态
    public int mBookNoteNum = 0; // 书籍笔记数量
    public int mBookMarkNum = 0;  // 书签数
    public String mDRMToken;     // DRM
    public int mResourceId;
    public int mResourceVersion;
    public int mResourceType;
    public boolean mIsUserDefCover;
    public boolean mIsDeleteable;
    public int mBookCloudStatus = 0;
    public String mResourceName;
    public boolean mShelfHide; // 书架隐藏

    public BookItem() {
        super();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public BookItem(String file) {
        super();
        // -1 marks a record that has not been inserted yet.
        mID = -1;
        setFileName(file);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Stamps the current wall-clock time in milliseconds.
     */
    public final void setLastDate() {
        Calendar cal = Calendar.getInstance();
        mLastDate = cal.getTimeInMillis();

    }


    /**
     * A null file throws. Only '/' is treated as a separator. Example: "/sd/a/《Foo》v2.txt" gives
     * "《Foo》v2.txt", then "《Foo》v2" once the extension is dropped, then "Foo".
     */
    public void setFileName(String file) {
        mFile = file;

        int posIndex = mFile.lastIndexOf('/');
        if (-1 != posIndex)
            mName = mFile.substring(posIndex + 1, mFile.length());
        else
            mName = mFile;

        posIndex = mName.lastIndexOf(".");
        if (-1 != posIndex) {
            mName = mName.substring(0, posIndex);
        }

        // 获取《》内的名字作为bookname

        mName = replaceBookTitle(mName);
    }

    /**
     * Needs a 《 that comes before the last 》, otherwise the title is returned as is. "《》x" yields
     * an empty name.
     */
    public String replaceBookTitle(String title) {
        int start = title.indexOf("《");
        int end = title.lastIndexOf("》");
        if (start != -1 && end != -1 && start < end && start + 1 <= title.length()) {
            return title.substring(start + 1, end);
        }
        return title;
    }


    public String getPinYin() {
        // Recomputed while null or empty, then cached. With a null `mName`, it stays unset.
        if (mPinYin == null || mPinYin.equals("")) {
            LOG.I("LOG", "getPinYin:" + mPinYin);
            if (mName != null)
                mPinYin = core.getPinYinStr(mName);
        }

        return mPinYin;
    }

    public String getPinYinALL() {
        // If the conversion throws, whatever was cached before, possibly null, is returned.
        try {
            if (mPinYinAll == null || mPinYinAll.equals("")) {
                mPinYinAll = SearchLocalBookUtil.getPinYin(mName);
            }
        } catch (Exception exception) {
            return mPinYinAll;
        }
        return mPinYinAll;
    }

    /**
     * @return 是否完结
     */
    public boolean isEnd() {
        return mBookOverStatus == 1;
    }

    /**
     * `mResourceType` 1 means magazine and 2 means cartoon. Both are filled from the file property
     * for some book types.
     */
    public boolean isMagazine() {
        return 1 == mResourceType;
    }

    public boolean isCartoon() {
        return 2 == mResourceType;
    }

    /**
     * Serializes every field of the record through `JsonUtil`.
     */
    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
