/*
 * Routes game and welfare web links to native fragments, but only when the host version code is at
 * least 770. match checks the link for fixed path fragments in a fixed order and returns one of
 * the TYPE codes, or 0 for none. For three of these codes it asks the caller, through extras, to
 * open a new activity. getEntryName maps the code to a fragment name, and getExtra supplies no
 * payload.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.config.PluginConfig;

public class GamePlugin extends Plugin {

    /**
     * Codes returned by match and read by getEntryName; 0 means no match.
     */
    public static final int TYPE_GAME_CENTER = 1; //游戏中心
    public static final int TYPE_GAME_DETAIL = 2; //游戏详情页
    public static final int TYPE_GAME_LIST = 3; //游戏列表
    public static final int TYPE_WELFARE_CENTER = 4; //福利中心

    public static final int TYPE_WELFARE_CENTER_OPPO = 5; //福利中心（OPPO专用）

    private static final String PLUGIN_ID = "pluginwebdiff_game";

    /**
     * The center and detail patterns include "?", so a path with no query string, such as
     * "/zycl/game/index", does not match them.
     */
    private static final String FEATURE_GAME_CENTER = "/zycl/game/index?";
    private static final String FEATURE_GAME_DETAIL = "/zycl/game/detail?";
    private static final String FEATURE_GAME_LIST = "/zycl/game/list";
    private static final String FEATURE_WELFARE_CENTER = "/zycl/apk/android/index";

    private static final String FEATURE_WELFARE_CENTER_OPPO = "/zycl/apk/oppo/index";

    private static final String ENTER_GAME_CENTER = "GameFragment";
    private static final String ENTER_GAME_DETAIL = "GameDetailFragment";
    private static final String ENTER_GAME_LIST = "GameListFragment";
    private static final String ENTER_WELFARE_CENTER = "ZYBabyFragment";

    private static final String ENTER_WELFARE_CENTER_OPPO = "ZYBabyFragmentOppo";//OPPO专用

    /**
     * The first pattern contained in old wins. The newActivity flag is skipped when extras is
     * null, and uri must be non-null once old is non-empty.
     */
    @Override
    public int match(String old, Uri uri, Bundle extras) {

        int result = 0;

        // 只有7.7及以上的版本才使用这些新的页面
        if (PluginConfig.getVersionCode() < 770) {
            return result;
        }

        String dr = old;

        if (TextUtils.isEmpty(dr)) {
            return result;
        }

        String enableRouter = uri.getQueryParameter("enableRouter");
        // enableRouter=0 turns off routing for every path.
        if ("0".equals(enableRouter)) {
            return result;
        } else if (dr.contains(FEATURE_GAME_CENTER)) {
            result = TYPE_GAME_CENTER;
            if (null != extras) {
                extras.putBoolean("newActivity", true);
            }
        } else if (dr.contains(FEATURE_GAME_DETAIL)) {
            result = TYPE_GAME_DETAIL;
            if (null != extras) {
                extras.putBoolean("newActivity", true);
            }
        } else if (dr.contains(FEATURE_GAME_LIST)) {
            result = TYPE_GAME_LIST;
        } else if (dr.contains(FEATURE_WELFARE_CENTER)) {
            result = TYPE_WELFARE_CENTER;
            if (null != extras) {
                extras.putBoolean("newActivity", true);
            }
        } else if (dr.contains(FEATURE_WELFARE_CENTER_OPPO) && PluginRely.getAppContext().getPackageName().startsWith("com.oppo.reader") && PluginConfig.getVersionCode() >= 7150001) {
            // This code also needs the app's package name to start with a fixed prefix and a host
            // version code of at least 7150001; otherwise the result stays 0.
            result = TYPE_WELFARE_CENTER_OPPO;
        }

        return result;
    }

    @Override
    public String getName() {
        return PLUGIN_ID;
    }

    /**
     * Returns null for 0 or any other unknown code.
     */
    @Override
    protected String getEntryName(String old, Uri uri, int matchResult) {
        String routerName = null;
        switch (matchResult) {
            case TYPE_GAME_CENTER:
                routerName = ENTER_GAME_CENTER;
                break;

            case TYPE_GAME_DETAIL:
                routerName = ENTER_GAME_DETAIL;
                break;

            case TYPE_GAME_LIST:
                routerName = ENTER_GAME_LIST;
                break;

            case TYPE_WELFARE_CENTER:
                routerName = ENTER_WELFARE_CENTER;
                break;

            case TYPE_WELFARE_CENTER_OPPO:
                routerName = ENTER_WELFARE_CENTER_OPPO;
                break;
        }

        return routerName;
    }

    /**
     * No extra payload is passed to any of these fragments.
     */
    @Override
    protected String getExtra(String old, Uri uri, int result) {
        return null;
    }

}
