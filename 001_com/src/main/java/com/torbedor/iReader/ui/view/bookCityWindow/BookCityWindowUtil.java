/*
 * Records in SPHelperTemp when the shelf's window was last shown and uses Util.isToday to allow
 * one show per day. It also deletes a task's cached channel data from BackupStore.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.msg.channel.BackupStore;
import com.torbedor.iReader.tools.Util;

/**
 * Once-a-day gate of the shelf's book-city window, and the channel data it is built from.
 */
public class BookCityWindowUtil {

    private static final String KEY_SHOWN_TIME = "bookCityWindowShownTime";

    /**
     * True while the window has not been shown today.
     */
    public static boolean isShowToday() {
        // A missing key reads as 0, which Util.isToday decides on like any other stored time.
        return !Util.isToday(SPHelperTemp.getInstance().getLong(KEY_SHOWN_TIME, 0));
    }

    public static void setShownToday() {
        // Called when the window actually becomes visible, not when it is built.
        SPHelperTemp.getInstance().setLong(KEY_SHOWN_TIME, Util.getCurrDate());
    }

    /**
     * Deletes the stored channel data of the task (e.g. "20").
     */
    public static void deleteCacheFile(String key) {
        BackupStore.getInstance().deleteFile(key);
    }
}
