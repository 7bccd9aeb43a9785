/*
 * A mutable update-check record: public fields for the kind, the id and the server version, plus a
 * string-keyed map of extra int values.
 */
package com.torbedor.iReader.read.chap;

import java.util.HashMap;

/**
 * A book to check for updates: of which kind, its book id (chapterIndex), the version that the
 * server reports, and named values such as its magazine id.
 */
public class BookUpdateItem {

    public enum UpdateType {
        EBK3, MAGIC
    }

    public UpdateType updateType;
    public int chapterIndex;
    public int version;
    /**
     * A later putValue with the same key replaces the earlier value.
     */
    private final HashMap<String, Integer> mValues = new HashMap<String, Integer>();

    public void putValue(String key, int value) {
        mValues.put(key, value);
    }

    /** The value, or -1 when there is none. */
    public int getValue(String key) {
        Integer value = mValues.get(key);
        return value == null ? -1 : value;
    }
}
