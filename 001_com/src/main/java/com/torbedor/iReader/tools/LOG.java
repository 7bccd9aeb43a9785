/*
 * Logging helpers over android.util.Log, using the iReader tag or a caller-supplied tag. Error and
 * warning methods always log. Info, debug and verbose methods write only while the mutable DEBUG
 * flag is true. log2File also appends timestamped lines to log.txt in the log directory, and time
 * reports the gap between successive calls.
 */
package com.torbedor.iReader.tools;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * 日志工具: 写到 logcat, log2File 另写到日志目录
 */
public class LOG {

    public static final String TAG = "iReader";

    /**
     * This flag is public and mutable, so changing it at run time switches info, debug and verbose
     * output for every caller.
     */
    public static boolean DEBUG = true;

    public static void e(Object msg) {
        if (msg instanceof Throwable) {
            // A Throwable is logged with an empty message so that its stack trace appears.
            // Anything else is turned into text, and null becomes the word null.
            Log.e(TAG, "", (Throwable) msg);
        } else {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, "", e);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void E(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void E(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    public static void W(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void I(String tag, String msg) {
        if (DEBUG) Log.i(tag, String.valueOf(msg));
    }

    public static void i(Object msg) {
        if (DEBUG) Log.i(TAG, String.valueOf(msg));
    }

    public static void D(String tag, String msg) {
        if (DEBUG) Log.d(tag, String.valueOf(msg));
    }

    public static void d(Object msg) {
        if (DEBUG) Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (DEBUG) Log.d(tag, String.valueOf(msg));
    }

    public static void V(String tag, String msg) {
        if (DEBUG) Log.v(tag, String.valueOf(msg));
    }

    public static void v(Object msg) {
        if (DEBUG) Log.v(TAG, String.valueOf(msg));
    }

    /** 实时上报的调试日志, config 只作标记 */
    public static void dRealtime(Object config, String msg) {
        // config is not used. Messages go to the realtime tag.
        if (DEBUG) Log.d("realtime", String.valueOf(msg));
    }

    /**
     * This value is shared by all callers and threads, so time measures the gap from whichever
     * call came last.
     */
    private static long sLastTime;

    /** 打印距上次调用的耗时 */
    public static void time(String msg) {
        long now = System.currentTimeMillis();
        // The first call prints +0ms because sLastTime starts at 0. sLastTime updates even when
        // DEBUG is off.
        if (DEBUG) Log.d(TAG + "_time", msg + " +" + (sLastTime == 0 ? 0 : now - sLastTime) + "ms");
        sLastTime = now;
    }

    /** 请求地址与参数写入日志文件 */
    public static void log2File(String url, Object params) {
        log2File(url + " " + params);
    }

    /** 追加一行到日志文件 */
    public static void log2File(String msg) {
        Log.d(TAG, String.valueOf(msg));
        FileWriter writer = null;
        try {
            File dir = new File(com.torbedor.iReader.app.PATH.getLogDir());
            dir.mkdirs();
            // Append mode means lines accumulate across calls. The directory is created first so
            // that opening the file can succeed.
            writer = new FileWriter(new File(dir, "log.txt"), true);
            // The timestamp uses the device clock and default locale, not the corrected time from
            // DATE.
            writer.write(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) + " " + msg + "\n");
        } catch (Exception e) {
            // Failures are only logged, so a write error never reaches the caller.
            Log.e(TAG, "", e);
        } finally {
            Util.close(writer);
        }
    }
}
