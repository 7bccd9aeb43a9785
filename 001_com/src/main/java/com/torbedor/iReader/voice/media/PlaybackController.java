/*
 * Lets an outside caller read the current chapter and play state, start a chapter by book id,
 * chapter id and type, and pause or stop.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 通知栏等外部入口控制播放的接口
 */
public interface PlaybackController {
    ChapterBean getCurrentChapter();

    int getPlayState();

    void playChapter(int bookId, int chapterId, int type);

    void pause();

    void stop();
}
