/*
 * A catalogue entry built from a name alone gets level 1 and id 0. The name-and-id constructor
 * sets the id as well.
 */
package com.torbedor.iReader.JNI.parser;

/**
 * One entry of a book's catalogue: its name, its level in the tree (1 is the top) and its
 * chapter index.
 */
public class ChapterItem {
    public String mName;
    public int mLevel = 1;
    public int mId;
    /** The chapter's content is not on the device. */
    public boolean mMissing;

    public ChapterItem(String name) {
        mName = name;
    }

    public ChapterItem(String name, int id) {
        mName = name;
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * ChapterItem itself has no file behind it, so it always gives null.
     */
    public String getPath() {
        return null;
    }

    @Override
    public String toString() {
        // Returns just the name, which is null when the item was built with a null name.
        return mName;
    }
}
