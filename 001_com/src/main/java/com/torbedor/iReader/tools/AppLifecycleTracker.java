/*
 * A process-wide singleton that times how long the splash screen stays attached and looks up a
 * splash picture that is already cached. onAttached has to come before onDetached. The stored
 * start time goes back to zero after each report, so an onDetached without a matching onAttached
 * logs nothing.
 */
package com.torbedor.iReader.tools;

import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.PATH;

/**
 * 欢迎页的生命周期与开机书籍图: 记下欢迎页显示的时长; 开机书籍信息及其图片 (缓存在封面目录)
 */
public class AppLifecycleTracker {

    private static final AppLifecycleTracker sInstance = new AppLifecycleTracker();

    private long mAttachedTime;
    private SplashBookInfo mSplashBookInfo;

    public static AppLifecycleTracker getInstance() {
        return sInstance;
    }

    /** 欢迎页贴到窗口 */
    public void onAttached() {
        mAttachedTime = System.currentTimeMillis();
    }

    /** 欢迎页离开 */
    public void onDetached() {
        if (mAttachedTime > 0) {
            LOG.D("AppLifecycleTracker", "splash shown " + (System.currentTimeMillis() - mAttachedTime) + "ms");
            mAttachedTime = 0;
        }
    }

    /** 开机书籍信息; 本工程里没有下发它的来源, 故为空 */
    public SplashBookInfo getSplashBookInfo() {
        return mSplashBookInfo;
    }

    /** 已缓存的开机书籍图 */
    public Drawable getSplashPicDrawable(String picUrl) {
        // PATH.getCover maps the URL to a local file and nothing is downloaded here, so null means
        // the picture is not cached.
        String path = PATH.getCover(picUrl);
        return FILE.isExist(path) ? Drawable.createFromPath(path) : null;
    }
}
