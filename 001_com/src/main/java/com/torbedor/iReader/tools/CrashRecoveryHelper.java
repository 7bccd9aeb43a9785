/*
 * Records each crash by saving the current time and adding one to a stored crash counter, so a
 * later launch can read both values.
 */
package com.torbedor.iReader.tools;

import android.content.Context;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * 崩溃记录: 记下崩溃时间与次数, 供下次启动判断
 */
public class CrashRecoveryHelper {

    public static void onCrash(Context context) {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        sp.setLong("last_crash_time", System.currentTimeMillis());
        sp.setInt("crash_count", sp.getInt("crash_count", 0) + 1);
    }
}
