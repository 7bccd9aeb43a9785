/*
 * Classifies the device's active network through Android's ConnectivityManager as wifi (1),
 * another connected network (2) or none (-1); isNetConnected logs that code and reports connected
 * whenever it is not -1.
 */
package com.torbedor.aac;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import debug.VLogger;

public class Utils {


    private final static int NET_TYPE_INVALID = -1;
    /**
     * wifi网络
     */
    private final static int NET_TYPE_WIFI = 1;
    /**
     * 运营商网络
     */
    private final static int NET_TYPE_MOBILE = 2;


    public static boolean isNetConnected(Context context) {
        int netType = getNetType(context);
        VLogger.logError("Chw5","getNetType="+netType);
        return -1 != netType;
    }

    public static int getNetType(Context context) {
        if (null == context)
            return NET_TYPE_INVALID;
        NetworkInfo info = null;
        // Any failure while looking up the service is only printed, leaving info null so the
        // result falls through to invalid.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivityManager.getActiveNetworkInfo();

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        if (null == info) {
            return NET_TYPE_INVALID;
        }

        NetworkInfo.State network_state = info.getState();
        // Any state other than CONNECTED, such as CONNECTING, yields invalid.
        if (network_state == NetworkInfo.State.CONNECTED) {
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return NET_TYPE_WIFI;
            } else {
                return NET_TYPE_MOBILE;
            }
        }
        return NET_TYPE_INVALID;
    }
}
