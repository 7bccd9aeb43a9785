package com.torbedor.iReader.setting.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;

/**
 * Thin wrapper that forwards each reader setting to ConfigChanger or CartoonHelper. Only the two
 * URL settings are stored here, in a preferences file of its own.
 */
public class SettingHelper {
    public static final String TAG = "SettingHepler";

    protected ConfigChanger configChanger;
    private SharedPreferences preferences;

    public static final String ACCOUNT_SAFETY_URL = "AccountSafetyUrl";
    public static final String AUTO_BUY_URL = "AutoBuyUrl";

    public SettingHelper() {
        configChanger = new ConfigChanger();
        // The preferences file is named by TAG, spelling included, so changing TAG points at a
        // different file and drops the stored URLs.
        preferences = APP.getAppContext().getSharedPreferences(TAG, APP.getPreferenceMode());
    }

    public void setReadProgStyle(int style) {
        configChanger.restReadProgStyleTo(style);
    }

    public void setImmersive(boolean b) {
        configChanger.enableShowImmersive(b);
    }

    public void setSysBar(boolean b) {
        configChanger.enableShowSysBar(b);
    }

    public void setTopInfoBar(boolean b) {
        configChanger.enableShowTopInfoBar(b);
    }

    public void setBottomInfoBar(boolean b) {
        configChanger.enableShowBottomInfoBar(b);
    }

    public void setBatteryNumber(boolean b) {
        configChanger.enableShowBatteryNumber(b);
    }

    public void setVolumeKey(boolean b) {
        configChanger.enableVolumeKey(b);
    }

    public void setFullScreenNextPage(boolean b) {
        configChanger.enableFullScreenNextPage(b);
    }

    public void setAnimationDisabled(boolean b) {
        configChanger.disableAnimation(b);
    }

    public void setGlobalRealBook(boolean b) {
        configChanger.enableGlobalRealBook(b);
    }

    public void setTwoPage(boolean b) {
        configChanger.enableTwoPage(b);
    }

    public void setMindTime(int time) {
        configChanger.restMindTimeTo(time);
    }

    public void setLightUpTime(int lightupTime) {
        configChanger.customLightUpTimeTo(lightupTime);
    }

    public void setCloud(boolean b) {
        configChanger.enableCloud(b);
    }

    public void setCartoonFirstOption(boolean b) {
        CartoonHelper.setDoubleClickZoomEnabled(b);
    }

    public void setCartoonSecondOption(boolean b) {
        CartoonHelper.setSensorEnabled(b);
    }

    public void setCartoonThirdOption(boolean b) {
        CartoonHelper.setNetworkAlertEnabled(b);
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

    public void setAutoBuyUrl(String url) {
        // Same rule as setAccountSafetyUrl: empty or non-http(s) input leaves the stored value
        // unchanged.
        if (TextUtils.isEmpty(url) || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            return;
        }
        Util.setSetting(preferences, AUTO_BUY_URL, url);
    }
}
