/*
 * Endpoint URLs for the discovery entries and the discovery index. All but PRODUCT_URL are
 * URL.URL_BASE_PHP plus the same app.php path, differing only in the ca value and the extra key
 * and title parameters.
 */
package com.torbedor.iReader.discover;

import com.torbedor.iReader.app.URL;

/**
 * The values are static finals, so each is fixed from the base value in effect once the class is
 * initialized.
 */
public class DiscoverUrls {

    /**
     * The default entries in DiscoverItems take their url values from the constants below.
     */
    public static final String DISCOVER_INDEX_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_Discovery.Index";

    /**
     * 频道，FDA
     * 圈子
     */
    public static final String CHANNEL_FDA_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=FDA";

    /**
     * 频道，今日免费
     */
    public static final String CHANNEL_FREE_TODAY_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=ch_free&title=今日免费";

    /**
     * 任务
     */
    public static final String TASK_INDEX_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Task.Index";

    /**
     * 频道，活动
     */
    public static final String CHANNEL_ACTIVITY_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=ch_comActivity&title=活动";

    /**
     * 频道，XZZS
     */
    public static final String CHANNEL_XZZS_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=XZZS";

    /**
     * 签到
     */
    public static final String SIGN_INDEX_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Sign.Index";

    /**
     * 电纸书购买url
     */
    public static final String PRODUCT_URL = "https://shop.example/shop/detail?productId=92974&id=92974";
}
