/*
 * Answers connectivity questions from the active network that ConnectivityManager reports. Every
 * check goes through activeInfo, so a missing service or no active network counts as not
 * connected. The Wi-Fi and mobile checks also require that network's type to match.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.iReader.app.APP;

/**
 * 网络连接状态
 */
public class NetworkUtil {

    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeInfo(APP.getAppContext());
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** "wifi", "mobile" 或 "none" */
    public static String getNetTypeName(Context context) {
        // Wi-Fi is tested first, so a connected Wi-Fi network always gives "wifi". Any other
        // connected type, such as Ethernet, falls through to "none".
        return isWifiConnected(context) ? "wifi" : isMobileConnected(context) ? "mobile" : "none";
    }
}
