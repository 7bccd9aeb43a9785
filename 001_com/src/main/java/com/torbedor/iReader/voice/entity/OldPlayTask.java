/*
 * A plain holder of the last played chapter: its ids, names, duration and play position.
 */
package com.torbedor.iReader.voice.entity;

/**
 * 旧版播放记录文件的内容, 读取一次后转为 ChapterBean
 */
public class OldPlayTask {
    public int bookId;
    public int chapterId;
    public String bookName;
    public String chapterName;
    public int duration;
    public int position;
}
