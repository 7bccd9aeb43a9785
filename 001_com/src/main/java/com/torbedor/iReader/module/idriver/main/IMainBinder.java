/*
 * Gathers the host services that modules call. Statistics events come in several shapes: a plain
 * id, an id with params, an event map, or EventMapData. Preferences are read and written by store
 * name and key, with typed getters that take a default. APK downloads are started and queried by
 * URL. Page launching, dialogs, toasts, night mode, multi-window state and directory paths come
 * from the host.
 */
package com.torbedor.iReader.module.idriver.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Map;

/**
 * The host's services for modules: statistics, preferences, pages, dialogs and APK downloads.
 */
public interface IMainBinder extends IBinder {

    /**
     * Four statistics entry points with different argument shapes; each caller picks the one that
     * matches the data it has.
     */
    void bEvent1(String eventId, Object params);

    void event(String eventId);

    void bEvent(boolean isHideFolder, Map eventMap, boolean isManualClick);

    void bEventExt(boolean isExposureEvent, EventMapData data);

    void setSpString(String spName, String key, String value);

    /**
     * Each typed preference pair takes a store name, then a key, and each getter takes the value
     * to fall back on as its last argument.
     */
    String getSpString(String spName, String key, String def);

    void setSpBoolean(String spName, String key, boolean value);

    boolean getSpBoolean(String spName, String key, boolean def);

    int getSpInt(String spName, String key, int def);

    void setSpInt(String spName, String key, int value);

    long getSpLong(String spName, String key, long defaultValue);

    void setSpLong(String spName, String key, long value);

    void showToast(String toast);

    /**
     * Returns a boolean for whether the URL was handled as an Activity or a Fragment, with args
     * passed along.
     */
    boolean startActivityOrFragment(Activity act, String url, Bundle args);

    boolean enableNight();

    boolean isWelcomeStop();

    boolean isApkInstalled(String apkName);

    /**
     * The download status, the status change and the info calls are all keyed by the APK URL given
     * to downloadApk.
     */
    int getDownloadStatus(String url);

    /**
     * The two trailing flags allow mobile data and showing a note for this download.
     */
    void downloadApk(String bookName, String author, String bookId, String iconURL, String apkURL, String md5, boolean canUseMobileNet, boolean canShowNote);

    void changeDownloadStatus(String url);

    DownloadInfo getDownloadInfo(String url);

    boolean isInMultiWindowMode();

    String getCacheDir();

    Handler getCurrentHandler();

    /**
     * The tag and description identify the dialog, and IDefaultFooterListener receives the footer
     * action along with obj.
     */
    void showDialog(String tag, String desc, IDefaultFooterListener callback, Object obj);

    long getServerTimeOrPhoneTime();

    String getReadingPendantDir();

    boolean isSdkInit();
}
