/*
 * Public fields with only Java's defaults: strings start null, ints 0 and booleans false until the
 * engine fills them in.
 */
package com.torbedor.iReader.JNI.parser;

/**
 * Properties of an opened book file, as the layout engine reports them (see Book_Property).
 */
public class BookInfo {
    public String mTitle;
    public String mAuthor;
    public int mBookType;
    public int mBookProperty;
    public int mBookID;
    public boolean mIsTorbeDorEpub;
    public boolean mIsTrail;
    public int mMagaID;
    public String mMagaName;
    public int mProhibitFlag;
    public int mLayoutType;
    public int mCartChapID;
    public boolean mIsFromEBK3Book;
}
