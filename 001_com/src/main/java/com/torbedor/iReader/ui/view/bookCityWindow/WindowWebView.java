package com.torbedor.iReader.ui.view.bookCityWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of a CommonWindow. It tells its window when the page has loaded, its progress
 * listener of progress and title, and hands the page's window requests (object "bookCityWindow":
 * reOrder, close, show) on to the BookCityWindowManager.
 */
public class WindowWebView extends WebView {

    private CommonWindow window;
    private WebProgressListener progressListener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WindowWebView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (window != null) {
                    window.onPageLoaded();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressListener != null) {
                    progressListener.onWebEvent(WindowWebView.this, 1, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (progressListener != null) {
                    progressListener.onWebEvent(WindowWebView.this, 2, title);
                }
            }
        });
        addJavascriptInterface(new WindowBridge(), "bookCityWindow");
    }

    void setWindow(CommonWindow window) {
        this.window = window;
    }

    public void setmIWbViewProgListener(WebProgressListener listener) {
        progressListener = listener;
    }

    private static class WindowBridge {
        @JavascriptInterface
        public void reOrder(String json) {
            BookCityWindowManager.getInstance().onReOrder(json);
        }

        @JavascriptInterface
        public void close(String json) {
            BookCityWindowManager.getInstance().onWindowClose(json);
        }

        @JavascriptInterface
        public void show(String json) {
            BookCityWindowManager.getInstance().onShowWindow(json);
        }
    }
}
