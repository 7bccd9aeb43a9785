/*
 * Holds a book's name, type and format type, plus a SparseArray of loosely typed properties keyed
 * by the PROPERTY_KEY constants. The BookInfo constructor copies its fields into that array and
 * the typed getters read them back. A getter returns the given default when the key is missing or
 * holds a different boxed type. Feature restrictions are one int under
 * PROPERTY_KEY_FORBIDEN_FEATURES, tested bit by bit with the FORBIDEN_FLAG masks.
 */
package com.torbedor.iReader.JNI.runtime;

import android.util.SparseArray;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.parser.BookInfo;

/**
 * 书的标志
 */
public class Book_Property {
    /**
     * 作者
     */
    public static final int PROPERTY_KEY_BOOK_AUTHOR = 1;
    /**
     * bookid
     */
    public static final int PROPERTY_KEY_BOOK_ID = 0;
    /**
     * 是否ZY Epub
     */
    public static final int PROPERTY_KEY_ZY_EPUB = 2;
    /**
     * 是否为试读
     */
    public static final int PROPERTY_KEY_ZY_EPUB_TRAIL = 3;
    /**
     * 杂志id
     */
    public static final int PROPERTY_KEY_MAGAZINE_ID = 4;
    /**
     * 杂志名字
     */
    public static final int PROPERTY_KEY_MAGAZINE_NAME = 5;
    /**
     * 当前卡通页码ID
     */
    public static final int PROPERTY_KEY_CART_CHAP_ID = 6;

    /**
     * A bitmask of FORBIDEN_FLAG values; each set bit disables that feature.
     */
    public static final int PROPERTY_KEY_FORBIDEN_FEATURES = 10;

    public static final int PROPERTY_KEY_LAYOUT_TYPE = 11;

    /**
     * 禁止朗读
     */
    public static final int FORBIDEN_FLAG_TTS = 0X01;
    /**
     * 禁止繁简
     */
    public static final int FORBIDEN_FLAG_FJC = 0X02;
    /**
     * 禁止复制
     */
    public static final int FORBIDEN_FLAG_COPY = 0X04;

    private String mBookName;
    private int mBookType;
    private int mZYBookType;

    /**
     * Set only by the BookInfo constructor, for book types 5 and 24 that were not loaded from an
     * EBK3 book.
     */
    public boolean isFineBookNotFromEbk = false;
    //书的属性
    protected SparseArray<Object> mPropertyMap = new SparseArray<>();

    /**
     * Leaves the property map empty, so every property getter returns its default.
     */
    public Book_Property(String bookName, int bookType, int zybookType) {
        this.mBookName = bookName;
        this.mBookType = bookType;
        this.mZYBookType = zybookType;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Values are stored as they come. A getter returns one only if it has the matching boxed type;
     * for example, getBookId gives 0 unless mBookID was stored as an Integer.
     */
    public Book_Property(BookInfo bookInfo) {
        this.mBookName = bookInfo.mTitle;
        this.mBookType = bookInfo.mBookType;
        this.mZYBookType = bookInfo.mBookProperty;

        setProperty(PROPERTY_KEY_BOOK_AUTHOR, bookInfo.mAuthor);
        setProperty(PROPERTY_KEY_BOOK_ID, bookInfo.mBookID);
        setProperty(PROPERTY_KEY_ZY_EPUB, bookInfo.mIsTorbeDorEpub);
        setProperty(PROPERTY_KEY_ZY_EPUB_TRAIL, bookInfo.mIsTrail);

        setProperty(PROPERTY_KEY_MAGAZINE_ID, bookInfo.mMagaID);
        setProperty(PROPERTY_KEY_MAGAZINE_NAME, bookInfo.mMagaName);
        setProperty(PROPERTY_KEY_FORBIDEN_FEATURES, bookInfo.mProhibitFlag);
        setProperty(PROPERTY_KEY_LAYOUT_TYPE, bookInfo.mLayoutType);
        setProperty(PROPERTY_KEY_CART_CHAP_ID, bookInfo.mCartChapID);
        if ((bookInfo.mBookType == 5 || bookInfo.mBookType == 24)
                && !bookInfo.mIsFromEBK3Book) isFineBookNotFromEbk = true;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 是否为网络书籍
     */
    public boolean isOnline() {
        // Book type 10 marks an online book.
        return this.mBookType == 10;
    }

    /**
     * 是否为ZY格式生成的Epub
     */
    public boolean isZYEpub() {
        return getPropertyBoolean(PROPERTY_KEY_ZY_EPUB, false);
    }

    /**
     * Format type 1 is a magazine and 2 is a cartoon (isZYCartoon).
     */
    public boolean isZYMagazine() {
        return this.mZYBookType == 1;
    }

    /**
     * 是否为试读
     */
    public boolean isZYEpubTrail() {
        return getPropertyBoolean(PROPERTY_KEY_ZY_EPUB_TRAIL, false);
    }

    /**
     * get book id
     *
     * @return bookid
     */
    public int getBookId() {
        return getPropertyInt(PROPERTY_KEY_BOOK_ID, 0);
    }

    public boolean isZYCartoon() {
        return this.mZYBookType == 2;
    }

    public int getBookType() {
        return mBookType;
    }

    public int getLayoutType() {
        return getPropertyInt(PROPERTY_KEY_LAYOUT_TYPE, 0);
    }

    public int getZYBookType() {
        return mZYBookType;
    }

    public String getBookName() {
        return mBookName;
    }

    public String getBookAuthor() {
        return getPropertyString(PROPERTY_KEY_BOOK_AUTHOR, null);
    }

    public String getBookMagazineName() {
        return getPropertyString(PROPERTY_KEY_MAGAZINE_NAME, null);
    }

    public int getBookMagazineId() {
        return getPropertyInt(PROPERTY_KEY_MAGAZINE_ID, 0);
    }

    public int getCartoonPaintId() {
        return getPropertyInt(PROPERTY_KEY_CART_CHAP_ID, 0);
    }

    public boolean canTextToSpeach() {
        // True when the TTS bit is clear. Example: flags 0x05 forbid speech and copying but allow
        // conversion. Missing flags default to 0, which allows everything.
        return (getPropertyInt(PROPERTY_KEY_FORBIDEN_FEATURES, 0) & FORBIDEN_FLAG_TTS) != FORBIDEN_FLAG_TTS;
    }

    public boolean canFanjianConversion() {
        return (getPropertyInt(PROPERTY_KEY_FORBIDEN_FEATURES, 0) & FORBIDEN_FLAG_FJC) != FORBIDEN_FLAG_FJC;
    }

    public boolean canCopy() {
        return (getPropertyInt(PROPERTY_KEY_FORBIDEN_FEATURES, 0) & FORBIDEN_FLAG_COPY) != FORBIDEN_FLAG_COPY;
    }

    /**
     * Overwrites any earlier value for the key. A null value makes every typed getter return its
     * default.
     */
    public void setProperty(int key, Object value) {
        mPropertyMap.put(key, value);
    }

    public int getPropertyInt(int key, int defVal) {
        Object value = mPropertyMap.get(key);
        // Requires an exact Integer. A Long or a String under the key yields defVal, not a
        // conversion.
        return (null == value) ? defVal : ((value instanceof Integer) ? ((Integer) value).intValue() : defVal);
    }

    public long getPropertyLong(int key, long defVal) {
        Object value = mPropertyMap.get(key);
        return (null == value) ? defVal : ((value instanceof Long) ? ((Long) value).longValue() : defVal);
    }

    public String getPropertyString(int key, String defVal) {
        Object value = mPropertyMap.get(key);
        return (null == value) ? defVal : ((value instanceof String) ? (String) value : defVal);
    }

    public boolean getPropertyBoolean(int key, boolean defVal) {
        Object value = mPropertyMap.get(key);
        return (null == value) ? defVal : ((value instanceof Boolean) ? ((Boolean) value).booleanValue() : defVal);
    }
}
