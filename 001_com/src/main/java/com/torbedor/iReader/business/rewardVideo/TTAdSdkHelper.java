/*
 * Starts the TTAdSdk once per process and hands out its ad manager. init must run before
 * getAdManager, which throws until then. The config takes its app id from the ad provider
 * registered under TT_REWARD_SLOT_KEY, and its app name from the package name.
 */
package com.torbedor.iReader.business.rewardVideo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.internal.util.Predicate;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.torbedor.ad.R;
import com.torbedor.iReader.app.ui.ActivityHelper;

import app.adsource.AdProviderFactory;

public class TTAdSdkHelper {

    /**
     * Key under which AdProviderFactory supplies the app id passed to the SDK at init.
     */
    public final static String TT_REWARD_SLOT_KEY = "ttReward";

    public final static String GDT_KEY = "GDT";

    /**
     * Set true after the first TTAdSdk.init. It stops a repeat init and makes getAdManager fail
     * fast before init.
     */
    private static boolean initialized = false;

    public TTAdSdkHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static TTAdManager getAdManager() {
        // Called before the init check, so it runs even when this method then throws.
        ActivityHelper.getInstance().loadGroup("group_id_ttad_sdk_init");
        if (!initialized) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        doInit(context);

    }

    private static void doInit(Context context) {
        if (!initialized) {
            TTAdSdk.init(context, buildConfig(context));
            initialized = true;
        }
    }

    private static TTAdConfig buildConfig(Context context) {
        // The provider for the reward slot key must return the app id the SDK expects, or every
        // later ad request uses the wrong app.
        String appId = AdProviderFactory.create(TT_REWARD_SLOT_KEY).getAppAdId();
        return new TTAdConfig.Builder()
                .appId(appId)
                .useTextureView(true)   //使用TextureView控件播放视频
                .appName(getAppName(context))
                .titleBarTheme(1)
                .allowShowNotify(true)
                .allowShowPageWhenScreenLock(true)
                .debug(false)
                .directDownloadNetworkType(4)
                .supportMultiProcess(false)
                .build();
    }

    private static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Returns the package name, not a display label. The app_name string is used only if
            // the package lookup fails.
            return packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return context.getResources().getString(R.string.app_name);
        }
    }
}
