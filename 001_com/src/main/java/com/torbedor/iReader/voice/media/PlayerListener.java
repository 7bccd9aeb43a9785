/*
 * Callbacks covering a play's life: loading the play task and its fee check, preparation,
 * position, buffering, state changes, errors and cancel. getWeight and setWeight give each
 * listener the weight used to order it. Only onCompletion has a default body, so every other
 * method must be implemented.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 播放事件的观察者; VoicePlayer 按权重从小到大依次通知
 */
public interface PlayerListener {
    int getWeight();

    void setWeight(int weight);

    void loadPlayTasker(int bookId, int chapterId);

    void loadPlayTaskerFinish(ChapterBean bean, String bookName);

    void loadFeeTaskerFinish(ChapterBean bean);

    void loadFeeTasker(ChapterBean bean);

    void onMediaParepared(ChapterBean bean, int duration);

    void onPlayPositionChanged(ChapterBean bean, int currentTime);

    void onBufferingProgressChanged(ChapterBean bean, int percent);

    void onPlayerStateChanged(ChapterBean bean, String bookName, int playerStateCode);

    /** 播完一章; 不关心的观察者可不实现 */
    default void onCompletion(ChapterBean bean) {
    }

    void onMediaError(int reason, int bookId, Exception e);

    void cancel(int bookId, int chapterId);
}
