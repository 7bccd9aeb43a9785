/*
 * Pending redirect targets are keyed by the URL without its query, so every accessor first
 * normalises the caller's URL through getBaseUrl. All accessors lock on the class.
 */
package com.torbedor.iReader.app;

import android.support.v4.util.ArrayMap;

/**
 * 等待中的跳转: 以不带参数的地址为键. 退出登录时全部清空
 */
public class AppStateReset {

    private static final ArrayMap<String, String> sPendingUrls = new ArrayMap<>();

    /** 去掉参数的地址 */
    public static String getBaseUrl(String url) {
        if (url == null) return null;
        // For "a/b?x=1" this cuts at index 3 and gives "a/b"; a URL without '?' is returned
        // unchanged.
        int index = url.indexOf('?');
        return index >= 0 ? url.substring(0, index) : url;
    }

    public static synchronized boolean hasPendingUrl(String url) {
        return sPendingUrls.containsKey(getBaseUrl(url));
    }

    public static synchronized String getPendingUrl(String url) {
        return sPendingUrls.get(getBaseUrl(url));
    }

    public static synchronized void clearPendingUrl(String url) {
        sPendingUrls.remove(getBaseUrl(url));
    }

    /**
     * Drops every pending entry at once, whatever its URL.
     */
    public static synchronized void reset() {
        sPendingUrls.clear();
    }
}
