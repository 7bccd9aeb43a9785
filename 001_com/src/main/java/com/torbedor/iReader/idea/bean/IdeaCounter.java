/*
 * counts() lazily loads a chapter → percent key → Counter map from PercentIdeaDao. add and remove
 * then adjust it by one through change, while update, clear and save all drop it so the next call
 * reloads. count sums the Counters over a key range. All public methods lock the instance, and
 * change runs only under their lock.
 */
package com.torbedor.iReader.idea.bean;

import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;
import java.util.Map;

import app.idea.cache.PercentIdeaDao;

/**
 * Counts a book's own percent ideas per chapter and percent key, read from the local table once
 * and then kept up to date as ideas are added and removed. Ideas of note type 2 count towards
 * the total only.
 */
public class IdeaCounter {

    /** The ideas at one percent key: all of them, and those that are notes. */
    public static class Counter {
        /**
         * Counts move by one per change and their entries are never removed, so a count can reach
         * 0 or below.
         */
        public int total;
        public int noteCount;
    }

    private final BookItem mBook;
    private HashMap<Integer, HashMap<Double, Counter>> mCounts;

    public IdeaCounter(BookItem book) {
        mBook = book;
    }

    private synchronized HashMap<Integer, HashMap<Double, Counter>> counts() {
        if (mCounts == null) {
            // With no book the map starts empty, and changes stay in memory only.
            mCounts = mBook == null ? new HashMap<Integer, HashMap<Double, Counter>>()
                    : PercentIdeaDao.getInstance().getChapterPercentCounts(mBook.mID);
        }
        return mCounts;
    }

    public synchronized void add(PercentIdeaBean bean) {
        change(bean, 1);
    }

    public synchronized void remove(PercentIdeaBean bean) {
        change(bean, -1);
    }

    /** An edited idea may have moved or changed its type: the counts are read again on next use. */
    public synchronized void update(PercentIdeaBean bean, int oldUniqueHash) {
        mCounts = null;
    }

    public synchronized void clear() {
        mCounts = null;
    }

    /** The counts live in the idea table itself; they are read again on next use. */
    public synchronized void save() {
        mCounts = null;
    }

    /**
     * The ideas of a chapter between two percent keys (either order, both included): the notes
     * when notesOnly is set, else all.
     */
    public synchronized int count(int chapterId, Double start, Double end, boolean notesOnly) {
        HashMap<Double, Counter> chapter = counts().get(chapterId);
        // A chapter with no counts, or a null end, gives 0.
        if (chapter == null || start == null || end == null) {
            return 0;
        }
        // The ends may come in either order: with keys 0.1, 0.25 and 0.4, count(ch, 0.3, 0.1) sums
        // 0.1 and 0.25 but not 0.4.
        double low = Math.min(start, end);
        double high = Math.max(start, end);
        int sum = 0;
        for (Map.Entry<Double, Counter> entry : chapter.entrySet()) {
            if (entry.getKey() >= low && entry.getKey() <= high) {
                sum += notesOnly ? entry.getValue().noteCount : entry.getValue().total;
            }
        }
        return sum;
    }

    private void change(PercentIdeaBean bean, int delta) {
        if (bean == null) {
            return;
        }
        // Missing chapter and key entries are created before the change is applied.
        HashMap<Double, Counter> chapter = counts().get(bean.chapterId);
        if (chapter == null) {
            chapter = new HashMap<Double, Counter>();
            counts().put(bean.chapterId, chapter);
        }
        Counter counter = chapter.get(bean.percent);
        if (counter == null) {
            counter = new Counter();
            chapter.put(bean.percent, counter);
        }
        counter.total += delta;
        // For example, adding an idea of type 1 raises both total and noteCount to 1, while one of
        // type 2 raises only total.
        if (bean.noteType != 2) {
            counter.noteCount += delta;
        }
    }
}
