/*
 * Public static mutable fields shared by the whole process. The defaults apply until BEvent.init
 * overwrites them, so code that reads them before init sees these values.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

/** Settings of the event collector; BEvent.init loads them from SPHelperTemp. */
public class RepairSettings {
    /** Debug mode: log files are written and read plain, not through the encoded streams. */
    public static boolean DEBUG = false;
    /**
     * Fifteen minutes: 1000 ms × 60 × 15 = 900000 ms.
     */
    public static long uploadTimerMillis = 1000 * 60 * 15;
    /** Network types (Device.getNetType, comma-separated) on which events are sent; "-1": all. */
    public static String allowNetworkType = "-1";
    /** Most bytes of log files zipped into one upload. */
    public static long singleUploadSize = 300 * 1024;
    /** Milliseconds before the next batch is uploaded. */
    public static int uploadIntervalTime = 100;
    /** Log files older than this many days are deleted before upload. */
    public static int reserveDays = 30;
}
