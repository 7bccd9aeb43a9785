/*
 * Abstract SDK facade whose static getInstance returns VivoADSDKImpl.getInstance(), so
 * VivoADSDKImpl must extend this class. Callers reach initialisation, download and webview
 * preferences, test-server selection and the deprecated refresh and cache checks through this
 * type.
 */
package com.vivo.adsdk.common;

import android.app.Activity;
import android.content.Context;

import com.vivo.adsdk.ads.splash.SplashADSettings;
import com.vivo.adsdk.common.impl.VivoADSDKImpl;

/**
 * VIVO AD SDK主类
 *
 */
public abstract class VivoADSDK {

    /**
     * 获取实例
     */
    public static VivoADSDK getInstance() {
        return VivoADSDKImpl.getInstance();
    }

    /**
     * 初始化广告SDK
     */
    public abstract void init(Context context, String accountId);

    public abstract void init(Context context, String accountId, String debug);

    public abstract void initQ(Context context);

    /**
     * 加载广告配置
     */
    @Deprecated
    public abstract void refreshAD(Activity activity, SplashADSettings adSettings);

    /**
     * 设置下载模式为手动下载
     */
    public abstract void setManualDownload();

    /**
     * 设置优先使用sdk webview
     */
    public abstract void setPreferClientWebview();

    /**
     * 是否存在缓存广告
     */
    @Deprecated
    public abstract boolean existCachedAd();

    /**
     * 联调使用，正式版请勿调用
     */
    public abstract void useTestServer(String url);

}
