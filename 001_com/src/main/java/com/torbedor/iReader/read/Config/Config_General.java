/*
 * Holds the general app settings as public fields backed by the GeneralSetting preference file.
 * load() builds a new object from stored values with a default per key. Each change method then
 * updates a field and writes the same key back through the preferences handle opened in the
 * constructor; some also notify other components or queue a feature task. saveAllSetting exports a
 * subset of the fields to a stream, and reset clears the stored file without touching the fields.
 */
package com.torbedor.iReader.read.Config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.IOException;
import java.io.OutputStream;

public class Config_General {
    public static final String DEFAULT_FILE = "GeneralSetting";
    public int mRecentListSortType;
    public int mRecentListFilterType;
    public int mFileBrowserSortType;
    public int mFileBrowserFilterType;
    public int mScreenOrientation;
    public int mScreenBrightnessStep;
    public boolean mIsShowUpdateInfo;
    public boolean mEnableShowOptionMenu = false;
    public boolean mMaxReadMode = false;
    public boolean mAutoNightSwitch;
    public boolean mEnableNight;
    public boolean mEnablePush;
    public boolean mEnableCommunityTip;
    public boolean mEnableMsgBanner;
    // Whether the launcher icon shows the unread count; no setting changes it, so it stays on.
    public boolean mEnableNotificationNum = true;

    public String mLastBrowseDir;
    public String mBackupPath;

    public boolean mEnableDebugDrawRenderArea;
    public boolean mEnableDebugDrawMarginArea;
    public boolean mEnableDebugDrawSectArea;
    public boolean mEnableDebugDrawLineArea;
    public boolean mDisableAnimation;
    public boolean mDisableCover;
    public boolean mDisableOnlineCover;
    public boolean mEnableAppLock;
    public boolean mAutoDownloadFont;

    public String mReaderSkin;
    public String mBookShlefCurrClass;

    public boolean mDisableBookShelfCoverFlow;
    public String mAppLockPassword;
    public int mRestInterval;
    public String mBookShlefClassList;
    public String mReadCurrStyle;
    /**
     * Handle used by every change method and by reset. load reads through its own handle to the
     * same file name, so values written here are what the next load sees.
     */
    volatile SharedPreferences preferences;

    /**
     * Private, so objects are made only by load().
     */
    private Config_General() {
        preferences = APP.getAppContext().getSharedPreferences(DEFAULT_FILE,
                APP.getPreferenceMode());
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The key strings must stay exactly as spelled, e.g. "DisableAntimation", "atuo_download_font"
     * and "BookShlef...", or stored values stop being found. mIsShowUpdateInfo,
     * mScreenBrightnessStep, mRestInterval, mEnableShowOptionMenu and
     * mMaxReadMode are not read here. They keep false, 0 or their initializer.
     */
    public static final Config_General load() {
        // Starts from a fresh object, so fields not read below keep their initializers.
        Config_General config = new Config_General();
        SharedPreferences preferences = APP.getAppContext().getSharedPreferences(DEFAULT_FILE,
                APP.getPreferenceMode());
        // Each int and string setting is read with the last argument as its default; for example,
        // FileBrowserFilterType falls back to 8 and ScreenOrientation to 2 when never stored.
        config.mRecentListSortType = Util.getIntValue(preferences, "RecentListSortType", 0);

        config.mRecentListFilterType = Util.getIntValue(preferences, "RecentListFilterType", 0);
        config.mFileBrowserSortType = Util.getIntValue(preferences, "FileBrowserSortType", 0);
        config.mFileBrowserFilterType = Util.getIntValue(preferences, "FileBrowserFilterType", 8);
        config.mScreenOrientation = Util.getIntValue(preferences, "ScreenOrientation", 2);
        // The backup path default is asked of StorageUtil each time load runs.
        config.mBackupPath = Util.getStrValue(preferences,
                "BackupPath", StorageUtil.getDefaultBackupPath());
        config.mLastBrowseDir = Util.getStrValue(preferences,
                "LastBrowseDir", "/");

        config.mEnableDebugDrawRenderArea = preferences.getBoolean("EnableDrawRenderArea", false);
        config.mEnableDebugDrawMarginArea = preferences.getBoolean("EnableDrawMarginArea", false);
        config.mEnableDebugDrawSectArea = preferences.getBoolean("EnableDrawSectArea", false);
        config.mEnableDebugDrawLineArea = preferences.getBoolean("EnableDrawLineArea", false);

        // Unlike most flags, animation counts as disabled when nothing is stored.
        config.mDisableAnimation = preferences.getBoolean("DisableAntimation", true);
        config.mDisableCover = preferences.getBoolean("DisableShelfCover", false);
        // This flag is read under the key OnlineShowImage, the same key disableOnlineCover writes.
        config.mDisableOnlineCover = preferences.getBoolean("OnlineShowImage", false);

        config.mDisableBookShelfCoverFlow = preferences.getBoolean("DisableCoverFlow", false);

        config.mReaderSkin = Util.getStrValue(preferences, "ReaderTheme", ITheme.DEFAULT_SKIN_NAME);

        // The default class list is a JSON-like string with one entry whose class name equals the
        // default current class read next, so a fresh install has a current class that appears in
        // the list.
        config.mBookShlefClassList = Util.getStrValue(preferences, "BookShlefClassList", "[{className:全部图书,classType:0}]");
        config.mBookShlefCurrClass = Util.getStrValue(preferences, "BookShlefClassName", "全部图书");

        config.mAutoNightSwitch = preferences.getBoolean("AutoNightMode", false);
        config.mEnableNight = preferences.getBoolean("EnableNight", false);

        // The stored style must be on ConfigMgr's whitelist. Anything else, such as "theme_bg9",
        // is replaced by DEFAULT_THEME in memory only; the stored value stays until
        // changeReadStyleRec writes a new one.
        config.mReadCurrStyle = Util.getStrValue(preferences, "ReadStyleRec", ThemeConstants.DEFAULT_THEME);
        if (!ConfigMgr.isValidedThemes(config.mReadCurrStyle))
            config.mReadCurrStyle = ThemeConstants.DEFAULT_THEME;

        // Push, community tips and message banners default to on.
        config.mEnablePush = preferences.getBoolean("EnablePush", true);
        config.mEnableCommunityTip = preferences.getBoolean("EnableCommunityTip", true);
        config.mEnableMsgBanner = preferences.getBoolean("EnableMsgBanner", true);

        config.mEnableAppLock = preferences.getBoolean("EnableAppLock", false);
        // The password stays null until one is set.
        config.mAppLockPassword = preferences.getString("AppLockPassword", null);

        config.mAutoDownloadFont = preferences.getBoolean("atuo_download_font", true);
        return config;
    }

    /**
     * Writes the exported keys in this fixed order. The debug-draw flags, auto night mode, app
     * lock, password and font download are not written. Orientation and brightness step are passed
     * as strings, while the other numbers go as ints. An IOException from Util.saveSetting
     * propagates after the earlier keys have already been written.
     */
    public void saveAllSetting(OutputStream out) throws IOException {
        Util.saveSetting(out, "BackupPath", mBackupPath);
        Util.saveSetting(out, "LastBrowseDir", mLastBrowseDir);
        Util.saveSetting(out, "RecentListSortType", mRecentListSortType);
        Util.saveSetting(out, "RecentListFilterType", mRecentListFilterType);
        Util.saveSetting(out, "ScreenOrientation", String.valueOf(mScreenOrientation));
        Util.saveSetting(out, "FileBrowserSortType", mFileBrowserSortType);

        Util.saveSetting(out, "FileBrowserFilterType", mFileBrowserFilterType);
        Util.saveSetting(out, "ShowOptionMenu", mEnableShowOptionMenu);
        Util.saveSetting(out, "IsShowUpdateInfo", mIsShowUpdateInfo);

        Util.saveSetting(out, "ScreenBrightnessStep", String.valueOf(mScreenBrightnessStep));
        Util.saveSetting(out, "DisableShelfCover", mDisableCover);
        Util.saveSetting(out, "DisableAntimation", mDisableAnimation);
        Util.saveSetting(out, "DisableOnlineCover", mDisableOnlineCover);
        Util.saveSetting(out, "ReaderTheme", mReaderSkin);
        Util.saveSetting(out, "RestInterval", mRestInterval);
        Util.saveSetting(out, "DisableCoverFlow", mDisableBookShelfCoverFlow);
        Util.saveSetting(out, "BookShlefClassName", mBookShlefCurrClass);
        Util.saveSetting(out, "BookShlefClassList", mBookShlefClassList);
        Util.saveSetting(out, "EnableNight", mEnableNight);
        Util.saveSetting(out, "ReadStyleRec", mReadCurrStyle);
        Util.saveSetting(out, "EnablePush", mEnablePush);
        Util.saveSetting(out, "EnableCommunityTip", mEnableCommunityTip);
        Util.saveSetting(out, "EnableMsgBanner", mEnableMsgBanner);

    }

    /**
     * Each change method sets the field before writing, so the in-memory value is current as soon
     * as the call returns.
     */
    public void changeRecentListFilterTypeTo(int value) {
        mRecentListFilterType = value;
        Util.setSetting(preferences, "RecentListFilterType", mRecentListFilterType);
    }

    public void changeRecentListSortTypeTo(int value) {
        mRecentListSortType = value;
        Util.setSetting(preferences, "RecentListSortType", mRecentListSortType);
    }


    /**
     * The list string is stored as given; nothing here checks that mBookShlefCurrClass still names
     * an entry in it.
     */
    public void changeBookShelfClassList(String value) {
        mBookShlefClassList = value;
        Util.setSetting(preferences, "BookShlefClassList", mBookShlefClassList);
    }

    /**
     * Observers are notified only on an actual change: false to true notifies, but true to true
     * does not. The value is written and feature task 9 is queued on every call either way.
     */
    public void changeNight(boolean value) {
        boolean notify = false;
        if (mEnableNight != value)
            notify = true;
        mEnableNight = value;
        Util.setSetting(preferences, "EnableNight", mEnableNight);
        if (notify)
            GlobalObserver.getInstance().notifyNightChange();
        TaskMgr.getInstance().addFeatureTask(9);
    }

    public void changePush(boolean value) {
        mEnablePush = value;
        Util.setSetting(preferences, "EnablePush", mEnablePush);
    }

    public void changeCommunityTip(boolean value) {
        mEnableCommunityTip = value;
        Util.setSetting(preferences, "EnableCommunityTip", mEnableCommunityTip);
    }

    public void changeMsgBanner(boolean value) {
        mEnableMsgBanner = value;
        Util.setSetting(preferences, "EnableMsgBanner", mEnableMsgBanner);
    }

    public void enableAutoNightMode(boolean value) {
        mAutoNightSwitch = value;
        Util.setSetting(preferences, "AutoNightMode", mAutoNightSwitch);
    }

    public void changeAppLockSwitch(boolean value) {
        mEnableAppLock = value;
        Util.setSetting(preferences, "EnableAppLock", mEnableAppLock);
    }

    /**
     * Feature task 14 is queued after every password change, including a change to null.
     */
    public void changeAppLockPassword(String value) {
        mAppLockPassword = value;
        Util.setSetting(preferences, "AppLockPassword", mAppLockPassword);
        TaskMgr.getInstance().addFeatureTask(14);
    }

    /**
     * Unlike load, this does no whitelist check; a style outside the list is stored as given and
     * replaced by the default on the next load.
     */
    public void changeReadStyleRec(String value) {
        mReadCurrStyle = value;
        Util.setSetting(preferences, "ReadStyleRec", mReadCurrStyle);
    }

    public void changeBookShelfCurrClass(String value) {
        mBookShlefCurrClass = value;
        Util.setSetting(preferences, "BookShlefClassName", mBookShlefCurrClass);
    }

    public void disableBookShelfCoverFlow(boolean value) {
        mDisableBookShelfCoverFlow = value;
        Util.setSetting(preferences, "DisableCoverFlow", mDisableBookShelfCoverFlow);
    }

    /**
     * The image loader switches skins before the new name is persisted.
     */
    public void changeReaderSkinTo(String value) {
        mReaderSkin = value;
        VolleyLoader.getInstance().switchSkinName(mReaderSkin);
        Util.setSetting(preferences, "ReaderTheme", mReaderSkin);
    }

    public void disableAnimation(boolean value) {
        mDisableAnimation = value;
        Util.setSetting(preferences, "DisableAntimation", mDisableAnimation);
    }

    public void disableOnlineCover(boolean value) {
        mDisableOnlineCover = value;
        Util.setSetting(preferences, "OnlineShowImage", mDisableOnlineCover);
    }

    /**
     * The debug-draw setters persist flags that load reads back with a default of false.
     */
    public void enableDebugDrawRenderArea(boolean value) {
        mEnableDebugDrawRenderArea = value;
        Util.setSetting(preferences, "EnableDrawRenderArea", mEnableDebugDrawRenderArea);
    }

    public void enableDebugDrawMarginArea(boolean value) {
        mEnableDebugDrawMarginArea = value;
        Util.setSetting(preferences, "EnableDrawMarginArea", mEnableDebugDrawMarginArea);
    }

    public void enableDebugDrawSectArea(boolean value) {
        mEnableDebugDrawSectArea = value;
        Util.setSetting(preferences, "EnableDrawSectArea", mEnableDebugDrawSectArea);
    }

    public void enableDebugDrawLineArea(boolean value) {
        mEnableDebugDrawLineArea = value;
        Util.setSetting(preferences, "EnableDrawLineArea", mEnableDebugDrawLineArea);
    }

    /**
     * 更改是否自动下载字体
     */
    public void changeAutoDownloadFontSwitch(boolean value) {
        mAutoDownloadFont = value;
        Util.setSetting(preferences, "atuo_download_font", mAutoDownloadFont);
    }

    /**
     * commit() writes synchronously, so the stored file is empty when this returns. The fields of
     * this object keep their values until load() builds a new object.
     */
    @SuppressLint("ApplySharedPref")
    public void reset() {
        preferences.edit().clear().commit();
    }
}
