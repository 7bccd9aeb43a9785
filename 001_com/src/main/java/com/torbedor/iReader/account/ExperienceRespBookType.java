/*
 * Serializable pair of a book type and its count, both kept as strings and sorted by count in
 * descending order. For example, counts 3 and 7 give 7 − 3 = 4, which places the 7 first. A count
 * that is not numeric throws NumberFormatException.
 */
package com.torbedor.iReader.account;

import java.io.Serializable;

public class ExperienceRespBookType implements Serializable, Comparable<ExperienceRespBookType> {
    private static final long serialVersionUID = 7793628999094101798L;
    public String             mBookCount;
    public String             mBookType;

    public ExperienceRespBookType(String bookType, String bookCount) {
        mBookCount = bookCount;
        mBookType = bookType;
    }

    @Override
    public int compareTo(ExperienceRespBookType bot) {
        return Integer.parseInt(bot.mBookCount) - Integer.parseInt(mBookCount);
    }
}
