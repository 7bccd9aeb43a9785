/*
 * Implements PlayerListener with empty callbacks and a fixed weight of Integer.MAX_VALUE. When
 * listeners are sorted in ascending order with WeightComparator, it comes after every listener
 * with a lower weight.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

public class LowestPriorityListener implements PlayerListener {

    @Override
    public int getWeight() {
        return Integer.MAX_VALUE;//保证排在列表最后
    }

    @Override
    public void setWeight(int weight) {

    }

    @Override
    public void loadPlayTasker(int bookId, int chapterId) {

    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean bean, String bookName) {

    }

    @Override
    public void loadFeeTaskerFinish(ChapterBean bean) {

    }

    @Override
    public void loadFeeTasker(ChapterBean bean) {

    }

    @Override
    public void onMediaParepared(ChapterBean bean, int duration) {

    }

    @Override
    public void onPlayPositionChanged(ChapterBean bean, int currentTime) {

    }

    @Override
    public void onBufferingProgressChanged(ChapterBean bean, int percent) {

    }

    @Override
    public void onPlayerStateChanged(ChapterBean bean, String bookName, int playerStateCode) {

    }

    @Override
    public void onCompletion(ChapterBean bean) {

    }

    @Override
    public void onMediaError(int reason, int bookId, Exception e) {

    }

    @Override
    public void cancel(int bookId, int chapterId) {

    }

}
