/*
 * Static wrappers over android.util.Log; the tagless methods all log under the tag AppLog, with
 * debug and log both at debug level.
 */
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

    public static void info(String msg) {
        Log.i("AppLog", msg);
    }

    public static void log(String msg) {
        Log.d("AppLog", msg);
    }

    /**
     * The message is e's toString, or 'null' for null, and the stack trace is attached.
     */
    public static void error(Throwable e) {
        Log.e("AppLog", String.valueOf(e), e);
    }

    public static void error(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

}
