/*
 * Static ad SDK ids that stay empty strings until load copies them from SPHelper's saved settings;
 * a missing key also leaves one empty.
 */
package com.vellelor.iReader.ui.activity;

import com.torbedor.iReader.DB.SPHelper;

/**
 * 广告 SDK 的应用号与广告位号 (由设置保存, 没有时为空)
 */
public class AdSdkConfig {

    public static String appId = "";
    public static String posId = "";

    public static void load() {
        appId = SPHelper.getInstance().getString("ad_sdk_app_id", "");
        posId = SPHelper.getInstance().getString("ad_sdk_pos_id", "");
    }
}
