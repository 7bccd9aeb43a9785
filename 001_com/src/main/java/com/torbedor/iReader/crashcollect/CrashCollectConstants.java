/*
 * Static helpers that write crash and record logs under logDir. saveCrash turns a throwable into a
 * CrashInfo with device and package details and writes its JSON to a new file named after the
 * current millisecond time. recordLog appends one timestamped line to the shared record file. Both
 * return silently until logDir is set, and both go through write, which creates the folder and
 * logs an I/O failure instead of throwing.
 */
package com.torbedor.iReader.crashcollect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Where crash logs go and how they are written: one JSON file (CrashInfo) per crash in logDir,
 * and plain lines from recordLog appended to one record file there.
 */
public class CrashCollectConstants {
    /** The remote config entry (typeCode) that asks for crash logs to be uploaded. */
    public static final String CRASH_TYPE_CODE = "crashLog";
    public static final String SEPARATOR = "\n";
    public static final String logSuffix = ".log";

    /** Set by CrashHandler.init; null until then, and nothing is written. */
    public static String logDir;

    /**
     * Shared by every recordLog call, such as record.log inside logDir.
     */
    private static final String RECORD_FILE = "record" + logSuffix;

    public static void saveCrash(Context context, Throwable ex) {
        if (logDir == null) {
            return;
        }
        StringWriter trace = new StringWriter();
        // The full stack trace becomes errorMsg.
        ex.printStackTrace(new PrintWriter(trace));
        CrashInfo info = new CrashInfo();
        // A random UUID gives each report an id that does not depend on its file name.
        info.id = UUID.randomUUID().toString();
        info.errorMsg = trace.toString();
        info.systemVersion = Build.VERSION.RELEASE;
        info.phoneModel = Build.MODEL;
        info.romName = Build.DISPLAY;
        // Locale.US keeps the digits ASCII whatever the device locale; a new formatter is made per
        // call because a SimpleDateFormat instance must not be shared between threads.
        info.crashTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Without a context the package and version fields stay unset.
        if (context != null) {
            info.packageName = context.getPackageName();
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(info.packageName, 0);
                info.versionName = pi.versionName;
                // The version code is stored as text.
                info.versionCode = String.valueOf(pi.versionCode);
                info.clientVersion = pi.versionName;
            } catch (Exception e) {
                // the version fields stay empty
            }
        }
        // Each crash gets its own file, such as crash_<millis>.log, written without append.
        write(new File(logDir, "crash_" + System.currentTimeMillis() + logSuffix),
                String.valueOf(info.toJson()), false);
    }

    /** Appends a dated line, tagged with the key, to the record file. */
    public static void recordLog(String msg, String key) {
        if (logDir == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Line format: time, key in brackets, message and newline, such as "<time> [sync] failed".
        write(new File(logDir, RECORD_FILE), time + " [" + key + "] " + msg + SEPARATOR, true);
    }

    private static void write(File file, String text, boolean append) {
        // Parent folders are created first, so the first write into a new logDir can succeed.
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            // Encoded as UTF-8 whatever the platform default.
            out.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e("CrashCollect", "write failed", e);
        }
    }
}
