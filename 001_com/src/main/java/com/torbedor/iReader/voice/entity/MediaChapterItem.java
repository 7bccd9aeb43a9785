/*
 * A plain holder of one old chapter's fields; getDuration returns mDuration unchanged, in seconds.
 */
package com.torbedor.iReader.voice.entity;

/**
 * 旧版有声书 (type 26) 的章节, 由章节列表解析而来, 迁移时转为 ChapterBean
 */
public class MediaChapterItem {
    public int mChapterId;
    public String mChapterName;
    public boolean mIsFree;
    public long mSize;
    /** 时长, 秒 */
    public int mDuration;

    public int getDuration() {
        return mDuration;
    }
}
