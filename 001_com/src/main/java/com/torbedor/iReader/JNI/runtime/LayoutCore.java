/*
 * Extends core with reader-specific rules. It rewrites the config enable flags and page-turn
 * effect mode for fine-typeset books or vertical layout, tracks whether auto-scroll is running,
 * and builds a Book_Property from the book info on first use. The overrides read mFineBook each
 * time they run, so setFineBook must be called before flags and effect mode are set.
 */
package com.torbedor.iReader.JNI.runtime;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.BookInfo;
import com.torbedor.iReader.JNI.ui.JNIGLRender;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 通用布局引擎HTML封装
 *
 */
public class LayoutCore extends core {
    private Book_Property mBookProperty = null;

    public LayoutCore(JNIGLRender view) {

        super(view);
        // 手势区域
        int mShowHGestures[] = new int[]{1, 4, 7, 10};
        int mPageHGestures[] = new int[]{2, 5, 8, 11};
        int mHideHGestures[] = new int[]{3, 6, 9, 12};
        // Registers 4 gesture groups. The ids 1 to 12 are split so that each array takes every
        // third id.
        setGestureArea(4, mShowHGestures, mPageHGestures, mHideHGestures);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }

    }

    public void setFineBook(boolean fineBook) {
        mFineBook = fineBook;
    }

    private boolean mFineBook;

    @Override
    public void setConfigEnableFlag(int flag) {

        // Example: a fine book with flag 0x203 becomes 0x231, with 0x2 cleared and 0x10 and 0x20
        // set. A non-fine book of type 5 becomes 0x003, with 0x200 cleared. With no book info
        // loaded, the flag passes unchanged.
        if (mFineBook) {
            flag &= ~0x2;
            flag |= 0x10 | 0x20;
        } else {
            if (getBookInfo() != null && getBookInfo().mBookType != 24) {
                flag &= ~0x200;
            }
        }
        super.setConfigEnableFlag(flag);
    }

    private int currentEffectMode;

    @Override
    public void setConfigEffectMode(int effectMode) {
        // Mode 3 becomes 1 for fine books or vertical layout, and other modes pass through.
        // currentEffectMode records the value after this change.
        if (mFineBook || ConfigMgr.getInstance().getReadConfig().mIsVLayout) {// 精排，竖向排版，开启3D效果自动转换为APP仿真
            if (effectMode == 3) {
                effectMode = 1;// 转换为APP仿真
            }
        }
        currentEffectMode = effectMode;
        super.setConfigEffectMode(effectMode);
    }

    public int getcurrentEffectMode() {
        return currentEffectMode;
    }

    public static final int CHARSET_ENCODE_UTF8 = 0;
    public static final int CHARSET_ENCODE_GBK = 1;
    public static final int CHARSET_ENCODE_UNICODE = 2;
    public static final int CHARSET_ENCODE_BIG5 = 3;
    public static final int CHARSET_ENCODE_UNICODE_BIG = 4;
    public static final int CHARSET_ENCODE_EUC_KR = 5;
    public static final int CHARSET_ENCODE_EUC_JP = 6;


    /**
     * Returns null when core cannot read book info from the file.
     */
    public static Book_Property getFileBookProperty(String path) {
        BookInfo info = core.getFileBookInfo(path);
        if (info == null) {
            return null;
        }
        return new Book_Property(info);
    }

    public boolean mIsAutoScrolling;

    @Override
    public void onTryStartAutoScroll() {
        mIsAutoScrolling = true;
        super.onTryStartAutoScroll();
    }

    @Override
    public void onStopAutoScroll() {
        mIsAutoScrolling = false;
        super.onStopAutoScroll();
    }

    /**
     * Built on the first call made after book info exists, then kept, so it is not rebuilt if
     * another book is opened later. While the info is null, null is returned and creation is
     * retried on the next call.
     */
    public Book_Property getBookProperty() {
        if (mBookProperty == null) {
            BookInfo bookInfo = getBookInfo();
            if (bookInfo != null) {
                mBookProperty = new Book_Property(bookInfo);
            }
        }
        return mBookProperty;
    }

    public boolean appendChap(String file, int type, ZLError error) {
        // Type 5 takes the EPUB path, which does not take the error object.
        switch (type) {
            case 5:
                return super.appendEpub(file);
            default:
                return super.appendChap(file, error);
        }
    }
}
