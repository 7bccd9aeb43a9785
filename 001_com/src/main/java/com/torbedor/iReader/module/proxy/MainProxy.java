/*
 * Forwards the main module's interface to the binder bound under the id "main" and supplies a
 * local answer when none is bound. Setters, event reports, toasts, dialogs and downloads become
 * no-ops without a binder, and their effects are lost rather than queued. Getters fall back in
 * three ways: preference reads return the caller's default, status checks return false, 0, null or
 * an empty string, and the handler, server time and pendant directory come from the app's own APP,
 * Util and PATH helpers.
 */
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.module.idriver.main.IMainBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Map;

public class MainProxy extends Proxy<IMainBinder> implements IMainBinder {

    public MainProxy() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public String getModuleId() {
        // Read by the Proxy base constructor when binding, so it has to return a value that needs
        // no instance state.
        return "main";
    }

    // 参数一：事件ID
    // 参数二：参数
    @Override
    public void bEvent1(String eventId, Object params) {
        // Events fired before the module binds are dropped, not buffered.
        if (mBinder != null){
            mBinder.bEvent1(eventId, params);
        }
    }

    @Override
    public void event(String eventId) {
        if (mBinder != null){
            mBinder.event(eventId);
        }
    }

    @Override
    public void bEvent(boolean isHideFolder, Map eventMap, boolean isManualClick) {
        if (mBinder != null){
            mBinder.bEvent(isHideFolder, eventMap, isManualClick);
        }
    }

    @Override
    public void bEventExt(boolean isExposureEvent, EventMapData data) {
        if (mBinder != null){
            mBinder.bEventExt(isExposureEvent, data);
        }
    }

    @Override
    public void setSpString(String spName, String key, String value) {
        if (mBinder != null){
            mBinder.setSpString(spName, key, value);
        }
    }

    @Override
    public String getSpString(String spName, String key, String def) {
        // Each preference getter hands back the caller's default when unbound; for example,
        // getSpInt with default 5 returns 5, and getSpLong with 5L returns 5L.
        return mBinder !=null? mBinder.getSpString(spName, key, def): def;
    }

    @Override
    public void setSpBoolean(String spName, String key, boolean value) {
        if (mBinder != null){
            mBinder.setSpBoolean(spName, key, value);
        }
    }

    @Override
    public boolean getSpBoolean(String spName, String key, boolean def) {
        return mBinder !=null? mBinder.getSpBoolean(spName, key, def): def;
    }

    @Override
    public int getSpInt(String spName, String key, int def) {
        return mBinder !=null? mBinder.getSpInt(spName, key, def): def;
    }

    @Override
    public void setSpInt(String spName, String key, int value) {
        if (mBinder != null){
            mBinder.setSpInt(spName, key, value);
        }
    }

    @Override
    public long getSpLong(String spName, String key, long defaultValue) {
        return mBinder != null ? mBinder.getSpLong(spName,key,defaultValue) : defaultValue;
    }

    @Override
    public void setSpLong(String spName, String key, long value) {
        if (mBinder != null) {
            // Without a binder the long is not written anywhere, so while still unbound a later
            // getSpLong returns the default again.
            mBinder.setSpLong(spName,key,value);
        }
    }

    @Override
    public void showToast(String toast) {
        if (mBinder != null){
            mBinder.showToast(toast);
        }
    }

    @Override
    public boolean startActivityOrFragment(Activity act, String url, Bundle args) {
        // False tells the caller the navigation did not happen, which is also what an unbound
        // module reports.
        return mBinder !=null? mBinder.startActivityOrFragment(act, url, args): false;
    }

    @Override
    public boolean enableNight() {
        return mBinder !=null? mBinder.enableNight(): false;
    }

    @Override
    public boolean isWelcomeStop() {
        return mBinder !=null? mBinder.isWelcomeStop(): false;
    }

    @Override
    public boolean isApkInstalled(String apkName) {
        return mBinder !=null? mBinder.isApkInstalled(apkName): false;
    }

    @Override
    public int getDownloadStatus(String url) {
        // Zero is returned when unbound, and callers cannot tell this from a binder that reports
        // 0.
        return mBinder !=null? mBinder.getDownloadStatus(url): 0;
    }

    @Override
    public void downloadApk(String bookName, String author, String bookId, String iconURL, String apkURL, String md5, boolean canUseMobileNet, boolean canShowNote) {
        if (mBinder != null){
            mBinder.downloadApk(bookName, author, bookId, iconURL, apkURL, md5, canUseMobileNet, canShowNote);
        }
    }

    @Override
    public void changeDownloadStatus(String url) {
        if (mBinder != null){
            mBinder.changeDownloadStatus(url);
        }
    }


    @Override
    public DownloadInfo getDownloadInfo(String url) {
        return mBinder != null ? mBinder.getDownloadInfo(url): null;
    }

    @Override
    public boolean isInMultiWindowMode() {
        return mBinder != null? mBinder.isInMultiWindowMode(): false;
    }

    @Override
    public String getCacheDir() {
        // An empty string rather than null, so callers must treat "" as meaning no directory is
        // available.
        return mBinder !=null? mBinder.getCacheDir(): "";
    }

    @Override
    public Handler getCurrentHandler() {
        // Falls back to the app-wide handler from APP rather than to null.
        return mBinder !=null? mBinder.getCurrentHandler(): APP.getCurrHandler();
    }

    @Override
    public void showDialog(String tag, String desc, IDefaultFooterListener callback, Object obj) {
        if (mBinder != null){
            mBinder.showDialog(tag, desc, callback, obj);
        }
    }

    @Override
    public long getServerTimeOrPhoneTime() {
        // Without the module, the time comes from the shared Util helper, so timing code keeps
        // working before binding.
        return mBinder !=null? mBinder.getServerTimeOrPhoneTime(): Util.getServerTimeOrPhoneTime();
    }

    @Override
    public String getReadingPendantDir() {
        return mBinder !=null? mBinder.getReadingPendantDir(): PATH.getReadingPendantDir();
    }

    @Override
    public boolean isSdkInit() {
        // Reports true when unbound, the opposite of most boolean fallbacks here, so callers
        // gating on initialization proceed without the module.
        return mBinder != null ? mBinder.isSdkInit() : true;
    }

}
