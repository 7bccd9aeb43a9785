/*
 * Debug logger that writes each message to logcat and also appends it, with a timestamp and a
 * level, to a fixed file on external storage. Logging stays off until setEnabled(true); the three
 * log methods share the same steps and are synchronized on the class, and the first call opens the
 * file.
 */
package debug;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class VLogger {

    private static boolean enabled = false;
    private static boolean initialized;

    static RandomAccessFile logFile;

    /**
     * Runs once per process: initialized is set before the open, so a failed open is not retried,
     * and later writes are skipped because logFile stays null. An existing file is deleted first,
     * so each run starts a fresh log.
     */
    public static void openLogFile() {
        if (initialized)
            return;

        initialized = true;
        File logPath = new File("/mnt/sdcard/vlog.txt");
        if (logPath.exists()) {
            logPath.delete();
        }
        try {
            // Mode rws writes content and metadata to the device on every write.
            logFile = new RandomAccessFile(logPath.getAbsolutePath(), "rws");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static synchronized void logError(String tag, String content) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(content)) {
            content = "Null";
        }
        openLogFile();
        Log.e(tag, content);
        try {
            if (logFile != null) {
                // Seeking to the end each time appends after everything already written.
                logFile.seek(logFile.length());
                logFile.write((formatTimestamp() + "/err:" + tag + "\t" + content + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void logInfo(String tag, String content) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(content)) {
            content = "Null";
        }
        openLogFile();
        Log.v(tag, content);
        try {
            if (logFile != null) {
                logFile.seek(logFile.length());
                logFile.write((formatTimestamp() + "/info:" + tag + "\t" + content + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void logWarn(String tag, String content) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(content)) {
            content = "Null";
        }
        openLogFile();
        Log.w(tag, content);
        try {
            if (logFile != null) {
                logFile.seek(logFile.length());
                logFile.write((formatTimestamp() + "/warn:" + tag + "\t" + content + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * hh gives hours on a 12-hour clock, and the pattern has no year.
     */
    private static String formatTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd hh:mm:ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }
}
