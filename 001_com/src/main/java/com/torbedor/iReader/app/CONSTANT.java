package com.torbedor.iReader.app;

/**
 * 公共常量
 */
public class CONSTANT {

    /** 启动次数 (设置项键名) */
    public static final String IREADER_RUN_TIMES = "ireader_run_times";

    /** 有声书专辑详情页 */
    public static final String VOICE_ALBUM_DETAIL_URL = URL.URL_BASE_PHP + "/api/voice_album_detail?";
}
