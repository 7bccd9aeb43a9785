/*
 * map() lazily loads a chapter → paragraph id → ParagraphIdeas map through DBAdapter, and add and
 * remove then edit it in place. save drops the map so the next call reloads it from the database.
 * Every public method except getIdeas locks the instance, and getIdeas only delegates to the
 * locked getParagraph.
 */
package com.torbedor.iReader.idea.bean;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;

/**
 * A book's highlights that belong to a paragraph idea, by chapter and paragraph id, read from the
 * database on first use and kept up to date as highlights are added and removed.
 */
public class HighlightStore {
    private final BookItem mBook;
    private HashMap<Integer, HashMap<Double, ParagraphIdeas>> mMap;

    public HighlightStore(BookItem book) {
        mBook = book;
    }

    private synchronized HashMap<Integer, HashMap<Double, ParagraphIdeas>> map() {
        if (mMap == null) {
            // A null query result becomes an empty map, so map() never returns null.
            mMap = mBook == null ? null : DBAdapter.getInstance().queryHighLightMap(mBook.mID);
            if (mMap == null) {
                mMap = new HashMap<Integer, HashMap<Double, ParagraphIdeas>>();
            }
        }
        return mMap;
    }

    public synchronized void add(BookHighLight highlight) {
        // Highlights without an idea, or whose idea has chapter id 0, are not stored.
        if (highlight == null || highlight.mIdea == null || highlight.mIdea.chapterId == 0) {
            return;
        }
        // Missing chapter and paragraph entries are created on the way down.
        HashMap<Double, ParagraphIdeas> chapter = map().get(highlight.mIdea.chapterId);
        if (chapter == null) {
            chapter = new HashMap<Double, ParagraphIdeas>();
            map().put(highlight.mIdea.chapterId, chapter);
        }
        ParagraphIdeas ideas = chapter.get(highlight.mIdea.paragraphId);
        if (ideas == null) {
            ideas = new ParagraphIdeas();
            chapter.put(highlight.mIdea.paragraphId, ideas);
        }
        ideas.add(highlight);
    }

    public synchronized void remove(BookHighLight highlight) {
        if (highlight == null || highlight.mIdea == null) {
            return;
        }
        ParagraphIdeas ideas = getParagraph(highlight.mIdea.chapterId, highlight.mIdea.paragraphId);
        // Emptied ParagraphIdeas and chapter maps stay in place after a removal.
        if (ideas != null) {
            ideas.remove(highlight);
        }
    }

    public synchronized void clear() {
        // Empties the loaded map, loading it first if needed; the database is not touched here.
        map().clear();
    }

    /** The highlights are saved as they change; the map is read again on next use. */
    public synchronized void save() {
        mMap = null;
    }

    public synchronized ParagraphIdeas getParagraph(int chapterId, Double paragraphId) {
        HashMap<Double, ParagraphIdeas> chapter = map().get(chapterId);
        // A null paragraph id or an unknown chapter gives null.
        return chapter == null || paragraphId == null ? null : chapter.get(paragraphId);
    }

    public ParagraphIdeas getIdeas(int chapterId, double paragraphId) {
        // The double is boxed to call getParagraph.
        return getParagraph(chapterId, paragraphId);
    }

    public synchronized BookHighLight getHighlight(int chapterId, Double paragraphId, String unique) {
        ParagraphIdeas ideas = getParagraph(chapterId, paragraphId);
        // Looked up by key; ParagraphIdeas keys a highlight that has no unique by its id written
        // as text.
        return ideas == null || unique == null ? null : ideas.getHighlights().get(unique);
    }

    public synchronized BookHighLight findById(long id) {
        // A linear scan over every chapter and every paragraph.
        for (HashMap<Double, ParagraphIdeas> chapter : map().values()) {
            for (ParagraphIdeas ideas : chapter.values()) {
                for (BookHighLight highlight : ideas.getHighlights().values()) {
                    if (highlight.id == id) {
                        return highlight;
                    }
                }
            }
        }
        return null;
    }
}
