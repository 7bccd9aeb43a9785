/*
 * One callback passing a page's close request, as json, to the window's owner.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told when a window's page asks to close it; jsonStr holds "callback", "data", "before_close" and
 * "location" for the page that opened the window.
 */
public interface WindowCloseListener {
    void onClose(String jsonStr);
}
