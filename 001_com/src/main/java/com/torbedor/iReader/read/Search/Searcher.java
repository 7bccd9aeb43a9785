/*
 * Runs one batch of up to BATCH_SIZE hits per call through core.searchText, on the calling thread.
 * Backward batches go in front of earlier hits and forward ones behind them. The listener hears
 * onSearchStart, then onSearchChange if anything was added, then onSearchComplete. gotoNextPage
 * and gotoPrevPage move the chosen index through the stored hits and ask the engine to show each
 * one.
 */
package com.torbedor.iReader.read.Search;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;

import java.util.ArrayList;

/**
 * Searches the open book through the layout engine, a batch of hits at a time, keeps the hits in
 * its SearchResultData and moves the reader from hit to hit. It runs on the caller's thread and
 * tells its listener as it goes.
 */
public class Searcher implements ISearcher {
    /**
     * A batch shorter than this is taken as the end in that direction: 12 hits gives reachedEnd
     * true, 20 gives false.
     */
    private static final int BATCH_SIZE = 20;

    /** Told when a search starts, when hits were added, and when a batch ends. */
    public interface OnSearchListener {
        void onSearchStart();

        /** reachedEnd: no more hits in that direction; hasResult: the search found anything. */
        void onSearchComplete(boolean reachedEnd, boolean hasResult);

        void onSearchChange();
    }

    private final core mCore;
    private final SearchResultData mData = new SearchResultData();
    private OnSearchListener mListener;
    /**
     * Volatile so that isSearching sees the flag from other threads; it also blocks a second
     * search while one runs.
     */
    private volatile boolean mSearching;
    private int mSearchFlag;

    public Searcher(core layoutCore) {
        mCore = layoutCore;
    }

    public void setListener(OnSearchListener listener) {
        mListener = listener;
    }

    @Override
    public SearchResultData getSearchResultData() {
        return mData;
    }

    @Override
    public boolean isSearching() {
        return mSearching;
    }

    @Override
    public int getSearchFlag() {
        return mSearchFlag;
    }

    @Override
    public void reset() {
        // Keywords survive a reset, so searchMore still uses the last words.
        mData.clear();
        mSearchFlag = 0;
    }

    @Override
    public void searchFromCurrentPosition(String keywords, boolean forward) {
        // The words are stored first because search reads them from mData, not from its arguments.
        mData.setKeyWords(keywords);
        search(mCore == null ? null : mCore.getPosition(), forward);
    }

    @Override
    public void searchMore(String position, boolean forward) {
        search(position, forward);
    }

    private void search(String position, boolean forward) {
        String keywords = mData.getKeywords();
        // Nothing is searched without an engine, before any words are set, or while a batch runs.
        if (mCore == null || keywords == null || mSearching) {
            return;
        }
        mSearching = true;
        mSearchFlag = forward ? 1 : 2;
        if (mListener != null) {
            mListener.onSearchStart();
        }
        JNIPositionContent[] found = mCore.searchText(keywords, position, forward, BATCH_SIZE);
        ArrayList<SearchItem> items = new ArrayList<SearchItem>();
        if (found != null) {
            for (JNIPositionContent hit : found) {
                if (hit != null) {
                    items.add(new SearchItem(hit.posStart, hit.posEnd, hit.content));
                }
            }
        }
        if (forward) {
            mData.append(items);
        } else {
            mData.prepend(items);
            // Prepending moves every older hit down, so the chosen index grows by the batch size:
            // a chosen index of 3 plus 5 new hits becomes 8 and still names the same hit.
            mData.setPosition(mData.getPosition() + items.size());
        }
        mSearching = false;
        if (mListener != null) {
            if (!items.isEmpty()) {
                mListener.onSearchChange();
            }
            // hasResult counts all stored hits, so an empty last batch after earlier ones still
            // reports a result.
            mListener.onSearchComplete(items.size() < BATCH_SIZE, mData.getSize() > 0);
        }
    }

    /** The hit that the reader chose in the list. */
    public void setSelectPosition(int position) {
        mData.setPosition(position);
    }

    public String getSearchKeywords() {
        return mData.getKeywords();
    }

    public void gotoNextPage() {
        gotoHit(mData.getPosition() + 1);
    }

    public void gotoPrevPage() {
        gotoHit(mData.getPosition() - 1);
    }

    private void gotoHit(int index) {
        SearchItem item = mData.getItem(index);
        // An out-of-range index gives a null item, so at the first or last hit a move does nothing
        // and the index stays.
        if (item != null && mCore != null) {
            mData.setPosition(index);
            mCore.onGotoPosition(item.mSearchPositionS);
        }
    }

    /** Ends the search; the hits stay for the next time the window opens. */
    public void exit() {
        mSearching = false;
    }
}
