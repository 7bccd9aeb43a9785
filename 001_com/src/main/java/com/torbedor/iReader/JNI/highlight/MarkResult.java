/*
 * Read-only from Java: every field is private, with getters and no setters. Defaults are not
 * merged, no deleted ids, paragraph type -1, paragraph id 0 and null positions.
 */
package com.torbedor.iReader.JNI.highlight;

/**
 * What creating a highlight did: whether it was merged with others, the ids of the highlights it
 * absorbed, the paragraph mark it met (type -1 for none) and the merged range.
 */
public class MarkResult {
    private boolean mMerged;
    /**
     * Stays null unless filled in, so a caller that iterates it must check for null first.
     */
    private long[] mDelItems;
    /**
     * -1 means no paragraph mark was met, and mParagraphMarkID then keeps its default of 0.
     */
    private int mParagraphMarkType = -1;
    private long mParagraphMarkID;
    private String mMarkPosS;
    private String mMarkPosE;

    public boolean isMerged() {
        return mMerged;
    }

    public long[] getDelItems() {
        return mDelItems;
    }

    public int getParagraphMarkType() {
        return mParagraphMarkType;
    }

    public long getParagraphMarkID() {
        return mParagraphMarkID;
    }

    public String getMarkPosS() {
        return mMarkPosS;
    }

    public String getMarkPosE() {
        return mMarkPosE;
    }
}
