/*
 * Defines the read widget as the reader sees it. initDataManager gets the book id and a chapter,
 * refresh takes a new chapter id, and onPaging is called on page turns. Configuration and
 * multi-window changes are passed through, and finish closes the widget.
 */
package com.torbedor.iReader.module.idriver.business;

import android.content.res.Configuration;

/**
 * The reading widget that the business module (a plug-in loaded at run time) puts over the
 * reader: its menu, its reading pendant and what it needs to know of the book and the page.
 */
public interface IReadWidget {
    void initDataManager(String bookId, int chapterId);

    void setBookName(String bookName);

    void setFileName(String fileName);

    void refresh(int chapterId);

    void onPaging();

    void closeMenu();

    /**
     * Reports whether a reading pendant exists, separately from the calls that show or hide its
     * view.
     */
    boolean isHaveReadingPendant();

    void showReadingPendantView();

    void hideReadingPendantView();

    void onConfigurationChanged(Configuration newConfig);

    void onCustomMultiWindowChanged(boolean isInMultiWindowMode);

    void finish();
}
