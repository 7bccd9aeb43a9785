/*
 * A checked exception that carries a numeric code; the constructor without arguments uses
 * ERR_NOT_FONT.
 */
package com.torbedor.iReader.read.Font;

/**
 * A font file that cannot be read: not a font, or (ERR_TTC_TAG_EXCEPTION) not a font collection.
 */
public class FontException extends Exception {
    public static final int ERR_NOT_FONT = 1;
    public static final int ERR_TTC_TAG_EXCEPTION = 2;

    private final int mErrCode;

    public FontException() {
        this(ERR_NOT_FONT);
    }

    public FontException(int errCode) {
        // The message holds only the code, for example "font error 2".
        super("font error " + errCode);
        mErrCode = errCode;
    }

    public int getErrCode() {
        return mErrCode;
    }
}
