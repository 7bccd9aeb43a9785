/*
 * Extends WebView with one slot for a page's download-progress callback. A page request is turned
 * into a RegisteredApkMethod through parse, and registerApkMethod stores it for whoever later
 * reports progress. The slot holds at most one registration at a time.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * A web view whose page can ask to be told how app downloads go: the page registers a JavaScript
 * callback (RegisteredApkMethod), for one app's package or, with no package, for all.
 */
public class AbsDownloadWebView extends WebView {

    /** The page's callback for download progress, from the "Callback" and "PackageName" of its request. */
    public static class RegisteredApkMethod {
        public String callback;
        public String packageName;

        /**
         * A null request leaves both fields as they were; a missing key yields an empty string,
         * never null.
         */
        public void parse(JSONObject data) {
            if (data == null) {
                return;
            }
            callback = data.optString("Callback", "");
            packageName = data.optString("PackageName", "");
        }

        /**
         * Only the callback name decides this; an empty package name still counts as active.
         */
        public boolean isActive() {
            return !TextUtils.isEmpty(callback);
        }
    }

    private RegisteredApkMethod mApkMethod;

    public AbsDownloadWebView(Context context) {
        super(context);
    }

    public AbsDownloadWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsDownloadWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A later registration replaces the earlier one, and passing null clears it.
     */
    public void registerApkMethod(RegisteredApkMethod method) {
        mApkMethod = method;
    }

    public RegisteredApkMethod getRegisterApkMethod() {
        return mApkMethod;
    }
}
