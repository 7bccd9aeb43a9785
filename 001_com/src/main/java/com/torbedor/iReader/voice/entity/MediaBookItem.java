/*
 * A plain holder of an old audiobook's fields. count and storageSpace start at 0 and are totals
 * summed during migration; the other fields describe the book.
 */
package com.torbedor.iReader.voice.entity;

/**
 * 旧版有声书 (type 26) 的书籍信息, 只在迁移到新的专辑文件时读取
 */
public class MediaBookItem {
    public int mBookId;
    public String mBookName;
    public String mAuthor;
    public String mPlayer;
    public String mPicUrl;
    public int mChapterCount;
    public int mFreeChapterNum;
    /** 已下载章节数, 迁移时统计 */
    public int count;
    /** 已下载章节占用的字节数, 迁移时统计 */
    public long storageSpace;
}
