/*
 * One callback, with no arguments, that marks the end of that window.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told when the shelf's book-city window closes.
 */
public interface WindowDismissListener {
    void onDismiss();
}
