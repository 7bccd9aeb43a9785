/*
 * Wraps one LinkedHashMap keyed by each highlight's unique, or by its id as text when unique is
 * null. add, remove and contains all use that key, and getCount and getText walk the values in
 * insertion order.
 */
package com.torbedor.iReader.idea.bean;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;

import java.util.LinkedHashMap;

/**
 * The book's own highlights on one paragraph, by their unique key, in the order they came.
 */
public class ParagraphIdeas {
    private final LinkedHashMap<String, BookHighLight> mHighlights = new LinkedHashMap<String, BookHighLight>();

    public void add(BookHighLight highlight) {
        if (highlight != null) {
            // A highlight whose key is already present replaces the old value but keeps its place
            // in the order.
            mHighlights.put(key(highlight), highlight);
        }
    }

    public void remove(BookHighLight highlight) {
        if (highlight != null) {
            mHighlights.remove(key(highlight));
        }
    }

    public boolean contains(BookHighLight highlight) {
        return highlight != null && mHighlights.containsKey(key(highlight));
    }

    public LinkedHashMap<String, BookHighLight> getHighlights() {
        return mHighlights;
    }

    public int size() {
        return mHighlights.size();
    }

    /** How many of the highlights carry an idea (a remark). */
    public int getCount() {
        int count = 0;
        for (BookHighLight highlight : mHighlights.values()) {
            // Highlights with an empty or null remark are skipped by both getCount and getText.
            if (!TextUtils.isEmpty(highlight.remark)) {
                count++;
            }
        }
        return count;
    }

    /** The first idea written on the paragraph, or null. */
    public String getText() {
        for (BookHighLight highlight : mHighlights.values()) {
            if (!TextUtils.isEmpty(highlight.remark)) {
                return highlight.remark;
            }
        }
        return null;
    }

    private static String key(BookHighLight highlight) {
        // For example, a highlight with no unique and id 42 is kept under "42".
        return highlight.unique != null ? highlight.unique : String.valueOf(highlight.id);
    }
}
