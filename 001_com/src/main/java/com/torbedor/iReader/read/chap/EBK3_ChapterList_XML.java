/*
 * Reads an online EBK3 book's chapter list with the serialized-epub list code it extends; the
 * one-argument getChapters passes Integer.MAX_VALUE as the second argument of the parent method.
 */
package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/**
 * The chapter list of an online EBK3 book. It is kept in the same XML form as a serialized
 * epub's list, so it is read and refreshed the same way.
 */
public class EBK3_ChapterList_XML extends SerializedEpubChapterListXML {

    public EBK3_ChapterList_XML(BookItem book) {
        super(book);
    }

    /** The list, fetched again when the book has more new chapters than the cached list holds. */
    public ArrayList<ChapterItem> getChapters(boolean isFromUI) {
        return getChapters(isFromUI, Integer.MAX_VALUE);
    }
}
