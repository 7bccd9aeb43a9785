/*
 * Supplies empty bodies for every PlayerListener callback, so a subclass overrides only the events
 * it needs. It also stores a mutable weight that starts at 1. Sorted with WeightComparator, such
 * listeners come after ProgressRecorder, whose weight is 0, and before LowestPriorityListener.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

public abstract class PlayerEventAdapter implements PlayerListener {

    /**
     * Changed only through setWeight; subclasses inherit the default of 1.
     */
    private int weight = 1;

    @Override
    public int getWeight() {
        return weight;

    }

    @Override
    public void setWeight(int newWeight) {
        weight = newWeight;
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
