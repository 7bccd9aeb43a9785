/*
 * Reuses the base mId as the chapter index: getChapIndex reads mId and setIndex writes it, so
 * getId and getChapIndex always agree. Edit version and deleted flag start at 0 and false until
 * set.
 */
package com.torbedor.iReader.JNI.parser;

/**
 * A chapter of an EBK3 book: its index, edit version, deleted flag and word count, as the
 * catalogue hands them to the layout engine.
 */
public class EBK3ChapterItem extends ChapterItem {
    public int mWordCount;
    public String mChapFiles;
    public String mChapWords;
    public String mChapSizes;
    private int mEditVersion;
    private boolean mDeleted;

    /**
     * Passes chapIndex up as the base id, so a new item also starts at level 1 with mMissing
     * false.
     */
    public EBK3ChapterItem(String name, int chapIndex) {
        super(name, chapIndex);
    }

    public int getChapIndex() {
        return mId;
    }

    public void setIndex(int index) {
        mId = index;
    }

    public int getEditVersion() {
        return mEditVersion;
    }

    public void setEditVersion(int editVersion) {
        mEditVersion = editVersion;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }
}
