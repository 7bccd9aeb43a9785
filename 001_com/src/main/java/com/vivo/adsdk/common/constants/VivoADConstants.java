/*
 * Holds the SDK's shared compile-time constants: storage paths, the database name and schema
 * number, timeouts and durations, report URL levels and types, and table and column names. It also
 * holds ad type, style, file tag and show-type codes, and the resource names of the splash views.
 * The nested classes only group related static values, and the two enums list jump types and
 * dismissal causes. VIVO_SDK_FILES_PATH is the one non-final field, and so the only value here
 * that can change while the program runs.
 */
package com.vivo.adsdk.common.constants;

/**
 * 常量
 */
public class VivoADConstants {

    // 广告资源文件所在的根路径
    public static final String AD_ROOT_PATH = "vivo_ads/";


    // 资源文件路径
    public static final String MATERIAL_PATH = AD_ROOT_PATH + "materials";

    // 资源文件下载路径
    public static final String MATERIAL_TEMP_PATH = AD_ROOT_PATH + "materialsTemp";

    // 广告数据库名称
    public static final String DB_NAME = "vivoadsdk.db";

    // 数据库schema 版本号
    public static final int DB_VERSION = 6;

    // 广告有效期校验时间，默认一年
    public static final long DEFAULT_AD_VALIDATE_TIME = 365 * 24 * 60 * 60 * 1000L;

    /**
     * A bare count of 3; this class gives it no unit, and it is separate from the millisecond load
     * timeouts below.
     */
    public static final int DEFAULT_AD_SHOW_TIME = 3;

    /**
     * Starts as null and stays null until some code assigns it, and its value is shared by every
     * user of the class, so readers must handle null before it is set.
     */
    public static String VIVO_SDK_FILES_PATH;

    /**
     * Click flags are the strings "1" (no) and "2" (yes), not ints, so callers compare them as
     * strings.
     */
    public static final String BUTTON_CLICK_NO = "1";

    public static final String BUTTON_CLICK_YES = "2";


    /**
     * The key text is the constant name letter for letter, including its spelling.
     */
    public static final String KEY_GNERATEUUID = "KEY_GNERATEUUID";


    // 广告最大请求时间(毫秒)，默认值3000
    public static final int DEFAULT_AD_LOAD_TIME_OUT = 3000;

    // 开屏广告最大加载时间(毫秒)，默认值3000
    public static final int DEFAULT_SPLASHAD_LOAD_TIME = 3000;


    // 广告素材下载超时时间（单位ms）
    public static final int DEFAULT_AD_MATERIAL_DOWNLOAD_TIME_OUT = 3000;

    /**
     * A second material download limit of 1000, kept apart from the 3000 ms
     * DEFAULT_AD_MATERIAL_DOWNLOAD_TIME_OUT; the two differ, so pick one by name.
     */
    public static final int DEFAULT_DOWNLOAD_MATERIAL_TIME_OUT = 1000;

    /**
     * A fetch limit of 1000, a third of the 3000 held in DEFAULT_AD_LOAD_TIME_OUT.
     */
    public static final int DEFAULT_FETCH_AD_TIME_OUT = 1000;


    // 视频广告播放限制的最大时长，超出该时长的视频不进行展示。单位秒，默认15s
    public static final int DEFAULT_AD_VIDEO_MAX_DURATION = 15;


    // 图片最大数量
    public static final int MAX_PIC_NUM = 100;

    // 广告上报最大重试次数
    public static final int REPORT_RETRY_MAX_TIMES = 5;

    // 广告数据缓存类型
    public class AdType {

        // 信息流广告
        public static final int INFOSTREAM = 1;
        // 开屏广告
        public static final int SPLASH = 2;
        // Banner广告
        public static final int BANNER = 3;
        // 原生广告
        public static final int NATIVE = 4;
        // 锁屏广告
        public static final int LOCKSCREEN = 6;

    }

    // 广告播放方式
    public class ADPlayType {
        public static final int FULL_SCREEN = 0;            // 全屏播放
        public static final int NOT_FULL_SCREEN = 1;        // 不全屏显示播放，底部留文字描述
    }


    // 连续成功服务端连接次数
    public static final int INTERVALS_BETWEEN_REPORT = 100;

    // 上报地址获取最长时间
    public static final long REPORT_URL_LONGESTTIME = 90 * 24 * 60 * 60 * 1000L;



    /**
     * The numeric and display forms of the version are kept in step by hand: the digits 2602 match
     * the dotted name below.
     */
    public static final int SDK_VERSION  = 2602;
    public static final String SDK_VERSION_NAME  = "v2.6.0.2";

    public static final String KEY_LAST_REPORT_TIME = "KEY_LAST_REPORT_TIME";

    /**
     * Fixed user-agent text for web use; its embedded version is written separately from
     * SDK_VERSION_NAME, so changing one leaves the other as it was.
     */
    public static final String USER_AGENT_WEB = "VivoAdSdk/1.0.0(20161212) (Android) web";

    /**
     * Five days: 5*24*60*60 = 432,000 is computed in int, then *1000L widens it to long, giving
     * 432,000,000 ms.
     */
    public static final long CLEAR_DATA_INTERVAL = 5 * 24 * 60 * 60 * 1000L;

    // 上报地址需要url相关的属性，其中上报地址的level：1：ad平台里面的url，2：监测第三方的url；
    public class ReportUrlLevel {
        /**
         * Values 3 and 4 extend the two levels in the comment above, so a check written only for 1
         * and 2 will not match them.
         */
        public static final int LEVEL_AD_PLATFORM = 1;
        public static final int LEVEL_MONITOR = 2;
        public static final int LEVEL_AD_PLATFORM_NEW = 3;
        public static final int LEVEL_MONITOR_NEW = 4;
    }


    // 上报地址的几种类型
    public class ReportUrlType {
        /**
         * Type codes are not contiguous (1, 2, 3, 5, 9) and use the same numbers as
         * EVENT_TYPE_LOAD_SUCC, _SHOW_SUCC, _CLICK_SUCC, _VIDEO_START and _VIDEO_END; there is no
         * type 4, although EVENT_TYPE_VIDEO_PALY is 4.
         */
        public static final int TYPE_LOAD = 1;
        public static final int TYPE_SHOW = 2;
        public static final int TYPE_CLICK = 3;

        public static final int TYPE_VIDEO_START = 5;
        public static final int TYPE_VIDEO_END = 9;
    }


    // 上报地址表
    public class TableReportUrl {
        /**
         * These strings are the literal table and column names, and as compile-time constants they
         * are copied into each class that uses them when it is built, so a change needs those
         * classes recompiled and does not rename any table that already exists.
         */
        public static final String TABLE_NAME = "vivo_report_url";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_URL = "url";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_LEVEL = "level";
        public static final String COLUMN_CREATE_TIME = "create_time";
        public static final String COLUMN_RETRY_TIME = "retry_time";
        public static final String COLUMN_REPORT_FLAG = "report_flag";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_TOUCH_X = "touch_x";
        public static final String COLUMN_TOUCH_Y = "touch_y";
        public static final String COLUMN_PLAY_DURATION = "play_duration";
        public static final String COLUMN_PLAY_MODE = "play_mode";
        public static final String COLUMN_PLAY_PROGRESS = "play_progress";
    }

    // 素材下载任务表
    public class TableMaterialTask {
        public static final String TABLE_NAME = "vivo_material_task";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_MATERIAL_URL = "material_url";
        public static final String COLUMN_CREATE_TIME = "create_time";
    }

    // 广告有效期表
    public class TableADInterval {
        /**
         * The creation time column here is named ad_create_time, unlike create_time in the other
         * tables.
         */
        public static final String TABLE_NAME = "vivo_ad_interval";
        public static final String COLUMN_ID_INTERVAL = "id_interval";
        public static final String COLUMN_AD_ID = "ad_id";
        public static final String COLUMN_AD_VALIDATE_FROM = "ad_validate_from";
        public static final String COLUMN_AD_VALIDATE_END = "ad_validate_end";
        public static final String COLUMN_CREATE_TIME = "ad_create_time";
    }

    // 广告表
    public class TableAD {
        /**
         * Some column strings differ from their constant names, for example COLUMN_POSTION_ID is
         * position_id and COLUMN_VALIDATE_FROM is validate_min_from, so refer to columns through
         * these constants rather than retyping the names.
         */
        public static final String TABLE_NAME = "vivo_ad";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_POSTION_ID = "position_id";
        public static final String COLUMN_AD_UUID = "ad_uuid";
        public static final String COLUMN_TOKEN = "token";
        public static final String COLUMN_AD_TYPE = "ad_type";
        public static final String COLUMN_AD_STYLE = "ad_style";
        public static final String COLUMN_AD_FILE_TAG = "file_tag";
        public static final String COLUMN_AD_TAG = "ad_tag";
        public static final String COLUMN_PRIORITY = "priority";
        public static final String COLUMN_MATERIAL = "materials";
        public static final String COLUMN_APP_INFO = "app_info";
        public static final String COLUMN_LINK_URL = "link_url";
        public static final String COLUMN_DEEPLINK = "deep_link";
        public static final String COLUMN_CLICK_REDIRECT = "click_redirect";
        public static final String COLUMN_WEBVIEW_TYPE = "webview_type";
        public static final String COLUMN_JUMP_BUTTON = "jump_button";
        public static final String COLUMN_REPORT_IDS = "reprot_ids";
        public static final String COLUMN_VALIDATE_FROM = "validate_min_from";
        public static final String COLUMN_VALIDATE_END = "validate_max_end";
        public static final String COLUMN_SHOW_TIME_DELAY = "show_time_delay";
        public static final String COLUMN_SKIP_COUNTDOWN_DELAY = "skip_countdown_delay";
        public static final String COLUMN_LOAD_TIMESTAMP = "load_timestamp";
        public static final String COLUMN_SHOW_TIMESTAMP = "show_timestamp";
        public static final String COLUMN_CLICK_TIMESTAMP = "click_timestamp";
        public static final String COLUMN_DELETE_FLAG = "deleted";
        public static final String COLUMN_ABANDON_FLAG = "abandon";
    }

    // 广告展示样式
    public class ADStyle {
        /**
         * Style codes skip 4, so valid values are 1 to 3 and 5 to 8.
         */
        public static final int WEB = 1;        // 跳到网页广告
        public static final int APP = 2;        // 跳到约定app广告
        public static final int BRAND = 3;      // 跳到品牌专区广告
        public static final int JS_WEB = 5;     // js广告
        public static final int AD_H5_NO_BT = 6;//无banner,该广告就直接跳外链，
        public static final int SELF_DEFINE = 7; // 自定义
        public static final int HYBRID_PLATFORM = 8; //混合平台广告样式
    }

    /**
     * Declaration order fixes the ordinals, URL = 0 through H5_DOWNLOAD = 4, so reordering changes
     * any value derived from an ordinal.
     */
    public enum AdJumpType {
        URL, APP, SELF_DEFINE, DEEPLINK, H5_DOWNLOAD
    }


    // 广告资源分类
    public class FileTag {
        /**
         * Tags are not consecutive: 1 to 7, then 11, then 30 and 31 for the lock-screen types, so
         * a range check cannot assume one unbroken run.
         */
        public static final int BIG_PIC = 1;
        public static final int SMALL_PIC = 2;
        public static final int MULTI_PICS = 3;
        public static final int STATIC_PIC = 4;
        public static final int PIC_AND_VIDEO = 5;
        public static final int VIDEO = 6;
        public static final int VIDEO_FULL_SCREEN = 7;
        public static final int PIC_FULL_SCREEN = 11;
        public static final int LOCK_PIC = 30;          //锁屏图片类型
        public static final int LOCK_DYNAMIC_VIDEO = 31; //锁屏动态视频广告
    }



    // 广告展示类型
    public class ADShowType {
        public static final int CACHE_SHOW = 0;
        public static final int REAL_TIME_SHOW = 1;
    }


    /**
     * Each product is computed in int before the final 1000L widens it to long, so that int part
     * must stay below 2,147,483,647; for one day, 86,400 * 1000 = 86,400,000 ms.
     */
    public static final long ONE_DAY_MILISECONDS = 24 * 60 * 60 * 1000L;
    /**
     * 30 days: 2,592,000 * 1000 = 2,592,000,000 ms, which exceeds the int maximum, so the long
     * suffix is what keeps it correct.
     */
    public static final long ONE_MONTH_MILISECONDS = 30 * 24 * 60 * 60 * 1000L;
    /**
     * A fixed 365 days with no leap day: 31,536,000 * 1000 = 31,536,000,000 ms.
     */
    public static final long ONE_YEAR_MILISECONDS = 365 * 24 * 60 * 60 * 1000L;
    /**
     * 21,600 * 1000 = 21,600,000 ms; the line below gives 1,800 * 1000 = 1,800,000 ms.
     */
    public static final long SIX_HOURS_MILLISECONDS = 6 * 60 * 60 * 1000L;
    public static final long THIRTY_MINITUES_MILISECONDS = 30 * 60 * 1000L;

    /**
     * Kept separate from INTERVALS_BETWEEN_REPORT, although both are 100.
     */
    public static final int MAX_REPORT_NUM = 100;

    // 广告素材有效期，一个月
    public static final long AD_MATERIAL_VALIDATE_TIME = ONE_MONTH_MILISECONDS;



    public static final String YUN_PAN = "yunpan";
    /**
     * A host name held without a scheme or a path.
     */
    public static final String BAIDU_YUN_DOMIN = "pan.baidu.com";
    public static final String GIF = "gif";

    // 广告关闭原因
    public enum DismissReason {
        SKIP_AD, COUNT_FINISH, CLICK_AD, MEDIA_ERROR
    }


    // 接口返回的状态码
    public static class ServerStatus {
        // 服务端成功码
        public static final int OK = 1;
    }

    // 开屏广告对应view的资源名称
    public class ID {
        /**
         * View names are held as plain strings naming resources, so the compiler does not check
         * them, and a renamed layout or id must be renamed here by hand.
         */
        public static final String LAYOUT_STRING_ID = "vivo_ad_sdk_splash_ad_layout"; //启动页加载的layout名字
        public static final String IV_SPLASHMEDIA_STRING_ID = "vivo_ad_sdk_id_splash_media";
        public static final String IV_SPLASHIMAGE_STRING_ID = "vivo_ad_sdk_id_splash_img";
        public static final String FRAMELAYOUT_SPLASH_SCREEN_STRING_ID = "vivo_ad_sdk_id_splash_screen";
        public static final String BTN_SKIP_STRING_ID = "vivo_ad_sdk_id_splash_skip_btn";
        public static final String TV_COUNTDOWN_STRING_ID = "vivo_ad_sdk_id_splash_skip_countdown";
        public static final String TV_SPLASHTAG_STRING_ID = "vivo_ad_sdk_id_splash_tag";
        public static final String TV_WIFI_LOADED_STRING_ID = "vivo_ad_sdk_id_splash_wifi_loaded"; //wifi数据加载提示

    }


    /* 以下埋点需求的上报类型 */
    public static final int EVENT_TYPE_LOAD_SUCC = 1;
    public static final int EVENT_TYPE_SHOW_SUCC = 2;
    public static final int EVENT_TYPE_CLICK_SUCC = 3;
    /**
     * Event codes 1 to 3, 5 and 9 equal the ReportUrlType codes, but this code 4 has no report URL
     * type of its own.
     */
    public static final int EVENT_TYPE_VIDEO_PALY = 4;
    // 开始播放上报
    public static final int EVENT_TYPE_VIDEO_START = 5;
    // 结束播放上报
    public static final int EVENT_TYPE_VIDEO_END = 9;

}
