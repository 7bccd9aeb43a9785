/*
 * Answers the reader's chapter-start ad calls without an ad. Pause, clicks and download notices do
 * nothing, and updateState, whatever state it gets, only moves a vertically shifted page back to
 * zero.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BaseBook;

/**
 * Stand-in for the controller of the chapter-start ad, the ad that the layout engine reserves at
 * the top of a chapter and that slides the page when touched. No ad service is here, so no such
 * ad is ever downloaded or shown: clicks, download notices and state changes find no ad and
 * change nothing on the page.
 */
public class AdController {
    /**
     * The only object kept; it may be null, since updateState checks it.
     */
    private final BookView bookView;

    public AdController(Activity_BookBrowser_TXT activity, BookView bookView, HighLighter highLighter,
                        LayoutCore layoutCore, BaseBook book) {
        this.bookView = bookView;
    }

    /**
     * A shifted page is put back in place, as no ad is there to show.
     */
    public void updateState(int state) {
        if (bookView != null && bookView.getTranslationY() != 0f) {
            bookView.setTranslationY(0f);
        }
    }

    public void pause() {
    }

    public void onChapStartAdClick(int x, int y, float brightness) {
    }

    public void onAdDownloaded(int chapterIndex) {
    }
}
