/*
 * Common base for entries shown in cloud lists: subclasses must supply an id and a name, and may
 * override pinyin, file path and time, which default to empty strings and zero.
 */
package com.torbedor.iReader.cloud3.vo;

import com.android.internal.util.Predicate;

public abstract class CloudItem {

    public CloudItem() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 书的id
     */
    public abstract String getBookId();

    /**
     * 书名
     */
    public abstract String getBookName();

    /**
     * 拼音搜索
     */
    public String getPinYin() {
        return "";
    }

    /**
     * 文件路径
     */
    public String getFilePath() {
        return "";
    }

    public long getTime() {
        return 0;
    }

    /**
     * 选中状态控制
     */
    public boolean mSelect;

    /**
     * 是否位于书架中
     */
    public boolean mIsInBookShelf;
}
