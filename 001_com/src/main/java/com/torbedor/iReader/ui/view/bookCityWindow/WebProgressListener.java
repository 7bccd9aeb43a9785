package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told of a WindowWebView's page events: type 1 the load progress (Integer, 0 to 100), type 2 the
 * page title (String).
 */
public interface WebProgressListener {
    void onWebEvent(WindowWebView view, int type, Object value);
}
