/*
 * Static forwarders to AdManager with no state of their own. Each method makes exactly one call
 * with its arguments unchanged, so the rules, stored times and configuration live in AdManager.
 * The splash code uses isColdLaunchAdEnable, reportSkipReason and recordAdShowTime around showing
 * an ad. The task methods pass a Context to AdManager's scheduler.
 */
package com.torbedor.iReader.ad;

import android.content.Context;

import org.json.JSONObject;

/** What the splash screen, the shelf and the remote config ask of the splash-ad rules in AdManager. */
public class AdLaunchHelper {

    /** Whether the cold-start interval since the last splash ad has passed. */
    public static boolean isColdLaunchAdEnable() {
        return AdManager.isColdLaunchAdEnable();
    }

    public static void reportAdFailure(String failCode, String reason) {
        AdManager.reportSplashFailReason(failCode, reason);
    }

    /** Reports why no third-party splash ad was asked for. */
    public static void reportSkipReason(boolean enableThirdAd, boolean isInThirdTime) {
        // The first argument is always null here; only the two flags are reported.
        AdManager.reportSplashNoAd(null, enableThirdAd, isInThirdTime);
    }

    public static void recordAdShowTime() {
        // This stores the time an ad was shown, which isColdLaunchAdEnable measures its interval
        // against.
        AdManager.updateAdShowTime();
    }

    public static void triggerTasks(Context context) {
        AdManager.taskTrigger(context);
    }

    /** Sets the interval (minutes) of the scheduled task of that name. */
    public static void updateTaskInterval(Context context, String name, int minutes) {
        AdManager.updateTaskTime(context, name, minutes);
    }

    /** Reads the cold and warm start intervals of the splash ad from the remote config. */
    public static void applyIntervalConfig(JSONObject config) {
        AdManager.updateAdConfig(config);
    }
}
