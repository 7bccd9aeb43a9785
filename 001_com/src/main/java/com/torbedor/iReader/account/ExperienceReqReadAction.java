/*
 * Plain serializable holder of two millisecond timestamps; it is package-private, so it is visible
 * only within the account package.
 */
package com.torbedor.iReader.account;

import java.io.Serializable;

/** One reading session of a book: when it was opened and closed (ms). */
class ExperienceReqReadAction implements Serializable {
    private static final long serialVersionUID = 1L;
    public long mReadOpenDate;
    public long mReadCloseDate;
}
