/*
 * Plain public fields with the default constructor; mPageIndex is the field whose negative values
 * carry the special cases listed above.
 */
package com.torbedor.iReader.JNI.ui;

/**
 * What the information bars show for the current page. Page index -1 means still paging, -2
 * shows no page number and -3 draws no bar.
 */
public class JNIInformation {
    public String mChapName;
    public String mBookName;
    public int mPageColor;
    public int mPageIndex;
    public int mPageCount;
    public float mReadPercent;
    public float mPowerPercent;
    public String mIdeaCount;
}
