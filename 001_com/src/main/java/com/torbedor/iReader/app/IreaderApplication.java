/*
 * Application subclass that starts the app. onCreate records the instance, builds a main-looper
 * Handler, keeps the app's own Resources and then runs the shared initialisers in a fixed order.
 * getResources and getClassLoader are overridden. Once a plugin's Resources or ClassLoader has
 * been installed through setNowResources or the public mClassLoader field, every caller gets the
 * plugin's; until then they return the defaults. post and runOnUiThread send work to the main
 * thread through the one Handler.
 */
package com.torbedor.iReader.app;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.aac.net.AacCache;
import com.torbedor.iReader.BroadcastReceiver.ScreenFitlerReceiver;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 应用的 Application: 初始化 APP, 装上崩溃处理, 持有主线程 Handler; 插件加载后可换用插件的 Resources 与 ClassLoader
 */
public class IreaderApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null before that runs.
     */
    private static IreaderApplication sInstance;

    /** 应用自身的 Resources */
    public Resources mOrgResources;
    /** 当前使用的 Resources (加载插件后为插件的) */
    private Resources mNowResources;
    /** 插件加载后的 ClassLoader */
    public ClassLoader mClassLoader;

    private Handler mHandler;

    public static IreaderApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before APP.init and the other initialisers, so any code they run that calls
        // getInstance already gets this object.
        sInstance = this;
        mHandler = new Handler(Looper.getMainLooper());
        // Read from super rather than this.getResources, so it stays the app's own Resources even
        // after a plugin's have been swapped in.
        mOrgResources = super.getResources();
        APP.init(this);
        // the audio players' download cache (AacDownloader, AacPlayer) needs its folders set once
        AacCache.instance().init(new AacCache.Config.Builder().setPackageName(getPackageName()).setCacheDir(PATH.getCacheDir()).build());
        CrashHandler.getInstance().init(this, false);
        // the event log (BEvent.event everywhere, BEvent.exit on a crash) works only once started
        BEvent.init(this);
        // with the app lock on, the app starts locked and locks again on screen-off (as after the pattern is set)
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
            APP.appIsLock = true;
            APP.screenFitlerReceiver = new ScreenFitlerReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(APP.screenFitlerReceiver, filter);
        }
        // the shelf opens Office files in WPS through the opener (null: the WPS one)
        OfficeManager.setOpener(null, this);
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void runOnUiThread(Runnable runnable) {
        // On the main thread the task runs at once and synchronously. From any other thread it is
        // queued and runs later, so the caller cannot rely on its effects right after the call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    public void setNowResources(Resources resources) {
        mNowResources = resources;
    }

    @Override
    public Resources getResources() {
        // A null value means no plugin Resources are installed, so the app's own are returned.
        return mNowResources != null ? mNowResources : super.getResources();
    }

    @Override
    public ClassLoader getClassLoader() {
        return mClassLoader != null ? mClassLoader : super.getClassLoader();
    }

    public android.content.Context getAppContext() {
        return this;
    }
}
