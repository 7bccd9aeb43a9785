/*
 * A plain data holder filled through its constructors and public fields, and read by the rows that
 * show it.
 */
package com.torbedor.iReader.View.box;

/**
 * One of the equal parts of a Line_Aliquots row, or one item of a MenuVerticals list: its id, its
 * text or icon, its background and colours, and the value that a click on it stands for.
 */
public class Aliquot {

    public int mAliquotId;
    /** The step or choice that the part stands for (e.g. -1 / +1 beside a seek bar). */
    public int mAliquotValue;
    public String mContent;
    public int mBackgroundId;
    /** The icon: shown on the right of a list item, or beside / behind the text of a part. */
    public int mSrcRightDrawableId;
    /**
     * No constructor sets this field, so it stays 0 unless assigned directly.
     */
    public int mSrcLeftDrawableId;
    /** Where the icon stands beside the text (Gravity.LEFT ...); any other value puts it behind. */
    public int mGravity;
    /** Text size in sp; -1 keeps the layout's. */
    public int mTextSize = -1;
    /** Text colour of a part of a row; 0 keeps the layout's. */
    public int mAliquotColor;
    /** Text colour of a list item; 0 keeps the layout's. */
    public int mTextColor;
    public String mTipContent;
    public int mTipBackgroundId;

    /**
     * Icon-only part: the drawable goes to mSrcRightDrawableId and mContent stays null.
     */
    public Aliquot(int srcDrawableId, int backgroundId, int aliquotId) {
        mSrcRightDrawableId = srcDrawableId;
        mBackgroundId = backgroundId;
        mAliquotId = aliquotId;
    }

    public Aliquot(String content, int backgroundId, int aliquotId) {
        mContent = content;
        mBackgroundId = backgroundId;
        mAliquotId = aliquotId;
    }

    /**
     * Sets the text size. The next constructor takes the same types in another order and sets the
     * text colour instead, so the argument order decides which field is filled.
     */
    public Aliquot(String content, int backgroundId, int aliquotId, int textSize) {
        this(content, backgroundId, aliquotId);
        mTextSize = textSize;
    }

    /**
     * Background first, then text: this order sets mTextColor, while mTextSize keeps -1 and
     * mAliquotColor keeps 0.
     */
    public Aliquot(int backgroundId, String content, int aliquotId, int textColor) {
        this(content, backgroundId, aliquotId);
        mTextColor = textColor;
    }
}
