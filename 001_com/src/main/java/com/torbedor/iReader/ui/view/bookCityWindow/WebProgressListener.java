/*
 * One callback carrying a web view's page events, each tagged by an integer type.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told of a WindowWebView's page events: type 2 is the page title (String).
 */
public interface WebProgressListener {
    void onWebEvent(WindowWebView view, int type, Object value);
}
