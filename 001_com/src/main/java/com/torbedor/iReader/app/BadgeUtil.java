/*
 * Sends a broadcast with the badge count, this package name and WelcomeActivity's class name, so a
 * launcher listening for it can show the number.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标角标 (按启动器的广播设置)
 */
public class BadgeUtil {

    public static void setBadgeCount(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // Negative counts are clamped, so -3 is sent as 0.
        intent.putExtra("badge_count", Math.max(0, count));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", com.vellelor.iReader.ui.activity.WelcomeActivity.class.getName());
        context.sendBroadcast(intent);
    }
}
