/*
 * The single callback that CustomWebView.fireEvent drives. That view also raises event 8 from
 * loadUrl with the url as data, and event 5 with null data.
 */
package com.torbedor.iReader.online.ui;

/**
 * Told of a CustomWebView's page events: 0 load error, 1 page started, 3 page finished, 4 title
 * (data: the title), 5 loading stopped, 6 error page to remove, 7 progress (data: percent).
 */
public interface OnWebViewEventListener {
    void onWebViewEvent(CustomWebView webView, int event, Object data);
}
