/*
 * Two callbacks that mark the start and the end of a window's visibility.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told when a CommonWindow becomes visible and when it has closed.
 */
public interface WindowStatusListener {
    void onDismiss();

    void onShow();
}
