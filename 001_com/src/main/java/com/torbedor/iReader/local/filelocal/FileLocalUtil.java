/*
 * Groups static helpers for a local-book browser: checking which folders can be read, finding the
 * storage volumes that can be read, trimming paths to a relative form, and sorting file timestamps
 * into day, week, month or older buckets with a label for each bucket. Callers get thresholds from
 * getTimeThresholds once and pass that array to classifyTime for each file. They then turn the
 * returned bucket into text with getRangeLabel. formatDate renders a timestamp as a plain date
 * through one shared formatter.
 */
package com.torbedor.iReader.local.filelocal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FileLocalUtil {

    /**
     * Set to true by the first classifyTime call and never reset in this class; classifyTime does
     * not read it when it picks a range.
     */
    public static boolean timeChecked = false;

    /**
     * Age buckets run from newest to oldest: classifyTime returns one of these four and
     * getRangeLabel maps each to a string resource.
     */
    public static final char RANGE_DAY = 1;

    public static final char RANGE_WEEK = 2;

    public static final char RANGE_MONTH = 3;

    public static final char RANGE_OLDER = 4;

    /**
     * 判断该路径是否存在且可读
     */
    public static boolean isReadableDir(String path) {
        try {
            // An empty path or the filesystem root counts as not readable, so the root is never
            // offered even when it exists and can be read.
            if (TextUtils.isEmpty(path) || path.equals("/"))
                return false;

            File file = new File(path);
            return file.exists() && file.canRead();
        } catch (Exception e) {
            LOG.e(e);
            return true;
        }
    }

    public static String[] getParentDirs(String[] folders) {
        String[] pFolders = null;
        try {
            if (folders == null || folders.length == 0)
                return pFolders;
            // Each entry matches the input at the same index; a folder with no parent makes
            // getParentFile() null, the exception is logged and the array comes back with the
            // remaining slots null.
            pFolders = new String[folders.length];
            for (int i = 0; i < folders.length; i++)
                pFolders[i] = new File(folders[i]).getParentFile().getAbsolutePath();
        } catch (Exception e) {
            LOG.e(e);
        }
        return pFolders;
    }

    public static String getRelativePath(String basePath, String filePath) {
        try {
            if (TextUtils.isEmpty(basePath) || TextUtils.isEmpty(filePath))
                return "";

            // The prefix removed is the parent of basePath, so the base folder's own name stays in
            // the result: base "/sdcard/Books" and file "/sdcard/Books/novels" give
            // "/Books/novels/".
            basePath = new File(basePath).getParentFile().getAbsolutePath();

            filePath = filePath.substring(basePath.length());
            if (!filePath.endsWith("/"))
                filePath += "/";
            return filePath;
        } catch (Throwable e) {
            LOG.e(e);
        }
        // Reached only after an exception, for example a base with no parent or a filePath shorter
        // than the prefix; filePath is then returned unchanged.
        return filePath;
    }

    public static String[] getStoragePaths() {
        String[] paths = null;
        try {
            // getVolumePaths is looked up by reflection on the runtime class, and each kind of
            // failure is only logged so the finally block can still produce a result.
            StorageManager sm = (StorageManager) APP.getAppContext().getSystemService(Context.STORAGE_SERVICE);
            // 获得sdcard上所有挂载的设备
            Method method = sm.getClass().getMethod("getVolumePaths");
            paths = (String[]) method.invoke(sm);
        } catch (IllegalArgumentException e1) {
            LOG.e(e1);
        } catch (IllegalAccessException e2) {
            LOG.e(e2);
        } catch (InvocationTargetException e3) {
            LOG.e(e3);
        } catch (NoSuchMethodException e4) {
            LOG.e(e4);
        } catch (Exception e5) {
            LOG.e(e5);
        } finally {
            // Runs even after a reflection failure: an empty or missing result falls back to the
            // single default storage path, then only paths whose File reports canRead() are kept
            // in their original order; if none are kept the method returns null, not an empty
            // array.
            if (paths == null || paths.length == 0) {
                paths = new String[1];
                paths[0] = StorageUtil.getDefaultStoragePath();
            }

            List<String> array = new ArrayList<String>();
            for (int i = 0; i < paths.length; i++) {
                LOG.E("pathTest", "paths:" + paths[i]);
                File f = new File(paths[i]);
                if (f != null && f.canRead()) {
                    array.add(paths[i]);
                }
            }

            if (array.size() == 0) {
                return null;
            }
            paths = new String[array.size()];
            for (int i = 0; i < array.size(); i++) {
                paths[i] = array.get(i);
            }
        }
        return paths;
    }

    public static long[] getTimeThresholds() {
        long dayThreshold, weekThreshold, monthThreshold;

        Time today = new Time();
        today.setToNow();
        today.hour = 0;
        today.minute = 0;
        today.second = 0;
        // The time fields were zeroed after setToNow, so this is the start of today in local time;
        // the week and month thresholds are 7 and 30 days of 86,400,000 ms before it, not calendar
        // boundaries.
        long todayInMillis = today.toMillis(false);
        dayThreshold = todayInMillis;
        weekThreshold = todayInMillis - 1000l * 60 * 60 * 24 * 7;
        monthThreshold = todayInMillis - 1000l * 60 * 60 * 24 * 30;

        // Kept in descending order (day, week, month) because classifyTime tests the indices in
        // that order and returns the first match.
        long[] ret = new long[3];
        ret[0] = dayThreshold;
        ret[1] = weekThreshold;
        ret[2] = monthThreshold;
        return ret;
    }

    public static char classifyTime(long[] ret, long time) {
        try {
            if (!timeChecked) {
                timeChecked = true;
            }
            // Example: with thresholds from getTimeThresholds, a timestamp from yesterday noon
            // fails index 0 but passes index 1 and returns RANGE_WEEK; anything before the 30-day
            // mark, or any exception such as an array shorter than three, ends at RANGE_OLDER.
            if (time >= ret[0])
                return RANGE_DAY;
            if (time >= ret[1])
                return RANGE_WEEK;
            if (time >= ret[2])
                return RANGE_MONTH;
        } catch (Exception e) {
            LOG.e(e);
        }
        return RANGE_OLDER;
    }

    public static String getRangeLabel(char range) {
        // Preset to the one-day label, so a value outside the four constants falls through the
        // switch and still gets that label.
        String retval = APP.getString(R.string.between_day);
        switch (range) {
            case RANGE_DAY:
                retval = APP.getString(R.string.between_day);
                break;
            case RANGE_WEEK:
                retval = APP.getString(R.string.between_week);
                break;
            case RANGE_MONTH:
                retval = APP.getString(R.string.between_month);
                break;
            case RANGE_OLDER:
                retval = APP.getString(R.string.after_month);
                break;
        }
        return retval;
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static String formatDate(long timestamp) {
        try {
            // format(Object) reads the long as epoch milliseconds in the default time zone; this
            // one formatter instance is shared by all callers, and an empty string is returned if
            // formatting throws.
            return dateFormat.format(timestamp);
        } catch (Exception e) {
            LOG.e(e);
        }
        return "";
    }
}
