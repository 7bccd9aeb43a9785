/*
 * Wires a JavaScript-enabled WebView to two listeners. The page-finished event goes to the owning
 * window's onPageLoaded, and each received title goes to the progress listener as event type 2.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of a CommonWindow. It tells its window when the page has loaded, and its progress
 * listener of the page title.
 */
public class WindowWebView extends WebView {

    /**
     * Set by the window through setWindow; while it is null, finished page loads are not reported.
     */
    private CommonWindow window;
    private WebProgressListener progressListener;

    @SuppressLint("SetJavaScriptEnabled")
    public WindowWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Both hooks check for null, so events that arrive before setWindow or the
                // listener setter are dropped.
                if (window != null) {
                    window.onPageLoaded();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (progressListener != null) {
                    progressListener.onWebEvent(WindowWebView.this, 2, title);
                }
            }
        });
    }

    void setWindow(CommonWindow window) {
        this.window = window;
    }

    public void setmIWbViewProgListener(WebProgressListener listener) {
        progressListener = listener;
    }
}
