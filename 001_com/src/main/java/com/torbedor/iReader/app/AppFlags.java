/*
 * Debug settings held in static fields; reload refreshes urlType and configId from a preferences
 * file, each defaulting to 0, and leaves dgViewVisible and debugMode untouched.
 */
package com.torbedor.iReader.app;

import android.content.SharedPreferences;

/**
 * 调试配置: 服务器类型, 配置号, 调试模式, 诊断入口是否显示
 */
public class AppFlags {

    public static boolean dgViewVisible;
    public static boolean debugMode;
    public static int urlType;
    public static int configId;

    /** 重新读取保存的调试配置 */
    public static void reload() {
        // The preferences file is opened with the mode APP.getPreferenceMode returns.
        SharedPreferences sp = APP.getAppContext().getSharedPreferences("com.torbedor.iReader.dg.SP", APP.getPreferenceMode());
        urlType = sp.getInt("com.torbedor.iReader.UrlType", 0);
        configId = sp.getInt("com.torbedor.iReader.configure", 0);
    }
}
