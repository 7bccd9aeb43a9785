/*
 * Exposes host-app services to modules through one binder. These cover behavior-event reporting,
 * reads and writes on two named preference files, toasts, dialogs, page routing and APK download
 * tracking. Each method forwards to an app singleton or static helper and keeps no state of its
 * own. Preference calls choose SPHelper or SPHelperTemp by exact file name: for an unknown name
 * the setters do nothing and the getters return the caller's default. Download queries look up
 * FileDownloadManager by URL and fall back to empty results when no record exists.
 */
package com.torbedor.iReader.module.driver.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;

import com.android.internal.util.Predicate;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.DownloadExtras;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.main.IMainBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.HashMap;
import java.util.Map;

import sdk.SdkInitializer;

public class MainBinderImpl implements IMainBinder {
    public MainBinderImpl() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Dispatches on the runtime type of values. A HashMap, or a subclass such as LinkedHashMap, is
     * copied into an ArrayMap. A String is sent as a single value. null sends the bare event. Any
     * other type, such as a TreeMap, is dropped without sending anything.
     */
    @Override
    public void bEvent1(String eid, Object values) {
        if (values instanceof HashMap) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.putAll((HashMap<String, String>) values);
            BEvent.event(eid, map);
        } else if (values instanceof String) {
            BEvent.event(eid, (String) values);
        } else if (values == null) {
            BEvent.event(eid);
        }
    }

    @Override
    public void event(String eid) {
        BEvent.event(eid);
    }

    /**
     * isClick chooses between click and show reporting; the map and isAbsValue are passed through
     * unchanged, with null as the last argument.
     */
    @Override
    public void bEvent(boolean isClick, Map map, boolean isAbsValue) {
        if (isClick) {
            BEvent.clickEvent(map, isAbsValue, null);
        } else {
            BEvent.showEvent(map, isAbsValue, null);
        }
    }

    @Override
    public void bEventExt(boolean isClick, EventMapData map) {
        if (isClick) {
            Util.clickEvent(map);
        } else {
            Util.showEvent(map);
        }
    }

    /**
     * Switching on a null fileName throws NullPointerException, and a name that matches neither
     * file is silently ignored.
     */
    @Override
    public void setSpString(String fileName, String key, String value) {
        switch (fileName) {
            case "com.torbedor.iReader.SharedPreferences":
                SPHelper.getInstance().setString(key, value);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                SPHelperTemp.getInstance().setString(key, value);
                break;
        }
    }

    /**
     * Example: fileName "other" with defaultValue "d" returns "d" without touching either store;
     * the other typed getters follow the same fallback.
     */
    @Override
    public String getSpString(String fileName, String key, String defaultValue) {
        switch (fileName) {
            case "com.torbedor.iReader.SharedPreferences":
                return SPHelper.getInstance().getString(key, defaultValue);
            case "com.torbedor.iReader.SharedPreferences.temp":
                return SPHelperTemp.getInstance().getString(key, defaultValue);

        }
        return defaultValue;
    }

    @Override
    public void setSpBoolean(String fileName, String key, boolean value) {
        switch (fileName) {
            case "com.torbedor.iReader.SharedPreferences":
                SPHelper.getInstance().setBoolean(key, value);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                SPHelperTemp.getInstance().setBoolean(key, value);
                break;
        }
    }

    @Override
    public boolean getSpBoolean(String fileName, String key, boolean defaultValue) {
        switch (fileName) {
            case "com.torbedor.iReader.SharedPreferences":
                return SPHelper.getInstance().getBoolean(key, defaultValue);
            case "com.torbedor.iReader.SharedPreferences.temp":
                return SPHelperTemp.getInstance().getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public int getSpInt(String fileName, String key, int defaultValue) {
        switch (fileName) {
            case "com.torbedor.iReader.SharedPreferences":
                return SPHelper.getInstance().getInt(key, defaultValue);
            case "com.torbedor.iReader.SharedPreferences.temp":
                return SPHelperTemp.getInstance().getInt(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public void setSpInt(String fileName, String key, int value) {
        switch (fileName) {
            case "com.torbedor.iReader.SharedPreferences":
                SPHelper.getInstance().setInt(key, value);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                SPHelperTemp.getInstance().setInt(key, value);
                break;
        }
    }

    @Override
    public long getSpLong(String fileName, String key, long defaultValue) {
        switch (fileName) {
            case "com.torbedor.iReader.SharedPreferences":
                return SPHelper.getInstance().getLong(key, defaultValue);
            case "com.torbedor.iReader.SharedPreferences.temp":
                return SPHelperTemp.getInstance().getLong(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public void setSpLong(String fileName, String key, long value) {
        switch (fileName) {
            case "com.torbedor.iReader.SharedPreferences":
                SPHelper.getInstance().setLong(key, value);
                break;
            case "com.torbedor.iReader.SharedPreferences.temp":
                SPHelperTemp.getInstance().setLong(key, value);
                break;
        }
    }


    @Override
    public void showToast(String tips) {
        APP.showToast(tips);
    }

    /**
     * Returns whatever PageRouter reports for starting the named page from the given activity.
     */
    @Override
    public boolean startActivityOrFragment(Activity activity, String activityName, Bundle data) {
        return PageRouter.startPage(activity, activityName, data);
    }

    @Override
    public boolean enableNight() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    @Override
    public boolean isWelcomeStop() {
        // Reads a static flag on WelcomeActivity, so the answer reflects whatever that activity
        // last stored there.
        return WelcomeActivity.paused;
    }

    @Override
    public boolean isApkInstalled(String pkgName) {
        return ApkInstaller.isInstalled(IreaderApplication.getInstance(), pkgName);
    }

    /**
     * Returns 0 when the URL has no download record or the record carries no download info.
     */
    @Override
    public int getDownloadStatus(String url) {
        FileDownloadInfor fileDownloadInfor = FileDownloadManager.getInstance().getProperty(url);
        if (fileDownloadInfor != null && fileDownloadInfor.mDownload_INFO != null) {
            return fileDownloadInfor.mDownload_INFO.downloadStatus;
        }
        return 0;
    }

    /**
     * Wraps the arguments in DownloadExtras and a FileDownloadInfor, then starts the download with
     * the application context. pkgName, autoInstall and showNotification go only into the extras,
     * while name, savePath, suffix and extra fill the download record.
     */
    @Override
    public void downloadApk(String pkgName, String downloadUrl, String savePath, String extra, String suffix, String name, boolean autoInstall, boolean showNotification) {
        DownloadExtras downloadExtras = new DownloadExtras();
        downloadExtras.fillFields(downloadUrl, pkgName, "1.0", 1, false, autoInstall, showNotification);
        FileDownloadInfor downloadInfor = new FileDownloadInfor(6, name, 0, downloadUrl, null,
                savePath, suffix, "", "", "",
                1.0, extra, true, downloadExtras);
        ApkAutoDownloadHelper.startDownload(IreaderApplication.getInstance(), downloadInfor, true);
    }

    @Override
    public void changeDownloadStatus(String downloadUrl) {
        FileDownloadManager.getInstance().changeStatus(downloadUrl);
    }


    /**
     * The result is never null. When no task exists for the URL, its fields keep their defaults.
     * Otherwise the status and both sizes are copied, and the percentage is the task's value
     * divided by 100.
     */
    @Override
    public DownloadInfo getDownloadInfo(String downloadUrl) {
        DownloadInfo info = new DownloadInfo();
        FileDownload fileDownload = FileDownloadManager.getInstance().getTask(downloadUrl);
        if (fileDownload != null && fileDownload.mDownloadInfo != null) {
            info = new DownloadInfo();
            info.mStatus = fileDownload.mDownloadInfo.downloadStatus;
            info.mCurrSize = fileDownload.mDownloadInfo.fileCurrSize;
            info.mTotalSize = fileDownload.mDownloadInfo.fileTotalSize;
            info.mPercentage = fileDownload.mDownloadInfo.mPercentage / 100;
        }
        return info;
    }

    @Override
    public boolean isInMultiWindowMode() {
        // Reads a static flag on APP rather than asking any activity.
        return APP.isInMultiWindowMode;
    }

    @Override
    public String getCacheDir() {
        // Both directory getters return PATH's values as they are, without creating or checking
        // the directory.
        return PATH.getCacheDir();
    }

    @Override
    public Handler getCurrentHandler() {
        return APP.getCurrHandler();
    }

    @Override
    public void showDialog(String text, String promptText, IDefaultFooterListener defListener, Object tag) {
        APP.showDialog(text, promptText, defListener, tag);
    }

    @Override
    public long getServerTimeOrPhoneTime() {
        return Util.getServerTimeOrPhoneTime();
    }

    /**
     * No generic operations are handled here: both transact methods return null and never call the
     * callback.
     */
    @Override
    public Bundle transact(Bundle option, Callback callback) {
        return null;
    }

    @Override
    public String getReadingPendantDir() {
        return PATH.getReadingPendantDir();
    }

    @Override
    public boolean isSdkInit() {
        return SdkInitializer.isInitialized();
    }

    @Override
    public Object transactObject(int option, Object param, Callback callback) {
        return null;
    }
}
