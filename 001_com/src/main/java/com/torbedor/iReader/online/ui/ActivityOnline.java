package com.torbedor.iReader.online.ui;

/** The store's web screen, opened from the store's links (OnlineNavigator). */
public class ActivityOnline extends ActivityWeb {
    /** Set to clear the page history once the next page has loaded (read by ProgressWebView). */
    public static boolean shouldClearHistory;
}
