/*
 * Two stateless static helpers for the push code: one reads a string entry from the app's manifest
 * meta-data through the package manager, and the other scans the app's running processes and kills
 * those named after the package plus a colon suffix. Each call stands alone, with no shared state
 * and no required order.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.List;

public class PushProcessUtils {
    public PushProcessUtils() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns null when the entry is absent, is not a string, or the lookup throws. Failures are
     * only logged, so callers must handle null.
     */
    public static String getMetaDataValue(String metaDataName) {
        ApplicationInfo appInfo = null;
        String key = null;
        String packageName = APP.getAppContext().getPackageName();
        try {
            appInfo = APP.getAppContext().getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                key = appInfo.metaData.getString(metaDataName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        } catch (Exception e) {
            LOG.e(e);
        }
        return key;
    }

    // 根据进程名判断进程并杀死
    public static void killProcessByName(Context context, String processName) {
        // 获取到当前ActivityManager对象
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();

        String mainProcessName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
            // Only the app's own private processes can match. For example, package "com.example"
            // with processName "push" kills "com.example:push", while the main process, named just
            // "com.example", never matches.
            if (appProcessInfo.processName.equals(mainProcessName + ":" + processName)) {
                android.os.Process.killProcess(appProcessInfo.pid);
            }
        }
    }
}
