/*
 * Callback interface with one method, where isNext and isPrev tell which button was pressed and
 * curPage and toPage give the move.
 */
package com.torbedor.iReader.View.box.listener;

/** A press of the previous / next buttons beside a seek bar: from which page to which, and which button. */
public interface ListenerSeekBtnClick {
    void onClick(int curPage, int toPage, boolean isNext, boolean isPrev);
}
