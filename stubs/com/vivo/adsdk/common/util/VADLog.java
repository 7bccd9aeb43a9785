/*
 * Stand-in for the vivo ad SDK's logger (com.vivo.adsdk.common.util.VADLog), an outside SDK that no
 * registry serves: it writes to the Android log.
 */
package com.vivo.adsdk.common.util;

import android.util.Log;

public class VADLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
