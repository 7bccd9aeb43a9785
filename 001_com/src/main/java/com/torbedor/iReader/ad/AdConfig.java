/*
 * Fixed values for splash advertising: the supported ad types (6 for a plain splash, 29 for a GIF
 * splash), the supported platforms, the placement position list, the app id string, and the
 * broadcast action name and interval used for schedule updates.
 */
package com.torbedor.iReader.ad;

public class AdConfig {

    public static final int SUPPORT_AD_TYPE_SPLASH = 6; //开屏广告
    public static final int SUPPORT_AD_TYPE_GIF_SPLASH = 29; //gif开屏广告
    public static final int[] SUPPORT_AD_TYPE = {SUPPORT_AD_TYPE_SPLASH, SUPPORT_AD_TYPE_GIF_SPLASH};

    public static final int SUPPORT_AD_PLATFORM_TORBEDOR = 0;
    public static final int SUPPORT_AD_PLATFORM_TEST = 1; //测试
    public static final int[] SUPPORT_AD_PLATFORM = {SUPPORT_AD_PLATFORM_TORBEDOR, SUPPORT_AD_PLATFORM_TEST};

    public static final int AD_SCHEDULE_UPATE_INTERVAL = 60;
    public static final String ACTION_AD_SCHEDULE_UPDATE = "com.torbedor.ad.schedule.update";

    public static final String APPID = "4";

    public static final String SUPPORT_AD_POSITION_SPLASH = "6";
    public static final String[] SUPPORT_AD_PLACEMENT_POSITION = {SUPPORT_AD_POSITION_SPLASH};
}
