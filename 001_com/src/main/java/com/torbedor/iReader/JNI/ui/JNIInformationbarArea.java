/*
 * Eight public int fields with the default constructor, so an unset area has no flag bits set and
 * zero size.
 */
package com.torbedor.iReader.JNI.ui;

/**
 * Where the information bars stand on the page: which bars show (bit flags), the page's edges
 * and each bar's height.
 */
public class JNIInformationbarArea {
    public int mShowBarFlag;
    public int mLeft;
    public int mTop;
    public int mRight;
    public int mBottom;
    public int mWidth;
    public int mBarHeightT;
    public int mBarHeightB;
}
