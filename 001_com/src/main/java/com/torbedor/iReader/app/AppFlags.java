package com.torbedor.iReader.app;

import com.torbedor.iReader.DB.SPHelper;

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
        urlType = SPHelper.getInstance().getInt("dg_url_type", 0);
        configId = SPHelper.getInstance().getInt("dg_config_id", 0);
    }
}
