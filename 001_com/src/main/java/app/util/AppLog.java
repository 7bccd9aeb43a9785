package app.util;

import android.util.Log;

/**
 * Minimal application logging helpers.
 */
public class AppLog {

    public static void logInfo(String tag, String info) {
        Log.i(tag, info);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debug(String msg) {
        Log.d("AppLog", msg);
    }

}
