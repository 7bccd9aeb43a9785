/*
 * Shared store of one search's hits. Searcher appends forward batches and prepends backward ones,
 * and the list reads items by index. The chosen index is kept in step when hits go in before it.
 */
package com.torbedor.iReader.read.Search;

import java.util.ArrayList;
import java.util.List;

/**
 * The hits of the current search in book order, its words, the hit the reader chose, and whether
 * the search has reached the start (searchFirst) or the end (searchEnd) of the book.
 */
public class SearchResultData {
    /**
     * Only the methods that touch this list are synchronized; the words, the chosen index and the
     * flags are read and set without a lock.
     */
    private final List<SearchItem> mItems = new ArrayList<SearchItem>();
    private String mKeywords;
    private int mPosition;
    private boolean mSearchFirst;
    private boolean mSearchEnd;
    private boolean mNeedSetSearchEnd;

    public synchronized int getSize() {
        return mItems.size();
    }

    public synchronized SearchItem getItem(int index) {
        // An index outside the list, such as -1, gives null instead of throwing.
        return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
    }

    /** The index of the item, or -1. */
    public synchronized int getPositionByItem(Object item) {
        // indexOf compares with equals; SearchItem does not override it, so only the same object
        // is found.
        return mItems.indexOf(item);
    }

    synchronized void append(List<SearchItem> items) {
        mItems.addAll(items);
    }

    synchronized void prepend(List<SearchItem> items) {
        mItems.addAll(0, items);
    }

    /**
     * Keywords are left as they were, so a later search can reuse them.
     */
    synchronized void clear() {
        mItems.clear();
        mPosition = 0;
        mSearchFirst = false;
        mSearchEnd = false;
        mNeedSetSearchEnd = false;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setKeyWords(String keywords) {
        mKeywords = keywords;
    }

    public int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    public boolean isSearchFirst() {
        return mSearchFirst;
    }

    public void setSearchFirst(boolean searchFirst) {
        mSearchFirst = searchFirst;
    }

    public boolean isSearchEnd() {
        return mSearchEnd;
    }

    public void setSearchEnd(boolean searchEnd) {
        mSearchEnd = searchEnd;
    }

    public boolean isNeedSetSearchEnd() {
        return mNeedSetSearchEnd;
    }

    public void setNeedSetSearchEnd(boolean needSetSearchEnd) {
        mNeedSetSearchEnd = needSetSearchEnd;
    }
}
