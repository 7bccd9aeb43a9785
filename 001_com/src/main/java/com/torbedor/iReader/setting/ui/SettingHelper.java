/*
 * Thin facade for setting screens: each setter passes one value to a ConfigChanger or to
 * CartoonHelper, and the two URL setters save http or https links into a SharedPreferences file
 * named by TAG.
 */
package com.torbedor.iReader.setting.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;

public class SettingHelper {
    /**
     * Also the SharedPreferences file name used by the constructor, so changing the string points
     * at a new, empty file and stored URLs are no longer found.
     */
    public static final String TAG = "SettingHepler";

    protected ConfigChanger configChanger;
    private SharedPreferences preferences;

    public static final String ACCOUNT_SAFETY_URL = "AccountSafetyUrl";
    public static final String AUTO_BUY_URL = "AutoBuyUrl";

    public SettingHelper() {
        configChanger = new ConfigChanger();
        // The preferences are opened once per instance with the mode APP supplies, and both URL
        // setters write through this handle.
        preferences = APP.getAppContext().getSharedPreferences(TAG, APP.getPreferenceMode());
    }

    public void setReadProgStyle(int style) {
        configChanger.restReadProgStyleTo(style);
    }

    public void setImmersive(boolean enabled) {
        configChanger.enableShowImmersive(enabled);
    }

    public void setSysBar(boolean enabled) {
        configChanger.enableShowSysBar(enabled);
    }

    public void setTopInfoBar(boolean enabled) {
        configChanger.enableShowTopInfoBar(enabled);
    }

    public void setBottomInfoBar(boolean enabled) {
        configChanger.enableShowBottomInfoBar(enabled);
    }

    public void setBatteryNumber(boolean enabled) {
        configChanger.enableShowBatteryNumber(enabled);
    }

    public void setVolumeKey(boolean enabled) {
        configChanger.enableVolumeKey(enabled);
    }

    public void setFullScreenNextPage(boolean enabled) {
        configChanger.enableFullScreenNextPage(enabled);
    }

    public void setAnimationDisabled(boolean disabled) {
        configChanger.disableAnimation(disabled);
    }

    public void setGlobalRealBook(boolean enabled) {
        configChanger.enableGlobalRealBook(enabled);
    }

    public void setTwoPage(boolean enabled) {
        configChanger.enableTwoPage(enabled);
    }

    public void setMindTime(int time) {
        configChanger.restMindTimeTo(time);
    }

    public void setLightUpTime(int lightupTime) {
        configChanger.customLightUpTimeTo(lightupTime);
    }

    public void setCloud(boolean enabled) {
        configChanger.enableCloud(enabled);
    }

    /**
     * In order, the three cartoon options control double-click zoom, the sensor and the network
     * alert; CartoonHelper stores them, not ConfigChanger.
     */
    public void setCartoonFirstOption(boolean enabled) {
        CartoonHelper.setDoubleClickZoomEnabled(enabled);
    }

    public void setCartoonSecondOption(boolean enabled) {
        CartoonHelper.setSensorEnabled(enabled);
    }

    public void setCartoonThirdOption(boolean enabled) {
        CartoonHelper.setNetworkAlertEnabled(enabled);
    }

    public void setAccountSafetyUrl(String url) {
        if (TextUtils.isEmpty(url) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            return;
        }
        Util.setSetting(preferences, ACCOUNT_SAFETY_URL, url);
    }

    public String getAccountSafetyUrl() {
        return "";
    }

    /**
     * Same http/https check as setAccountSafetyUrl, stored under AUTO_BUY_URL.
     */
    public void setAutoBuyUrl(String url) {
        if (TextUtils.isEmpty(url) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            return;
        }
        Util.setSetting(preferences, AUTO_BUY_URL, url);
    }
}
