/*
 * Public entry point for native ads: the constructor always builds a NativeAdImpl from the
 * activity, settings and listener, and loadAd simply forwards the load request to it.
 */
package com.vivo.adsdk.ads.natived;

import android.app.Activity;

public class NativeAD {

    private NativeAdBase mNativeAdBase;

    /**
     * 未安装
     */
    public static final int STATUS_UNINSTALL = 0;
    /**
     * 已安装
     */
    public static final int STATUS_INSTALLED = 1;

    public NativeAD(Activity activity, NativeAdSettings adSettings, NativeADListener listener) {
        mNativeAdBase = new NativeAdImpl(activity, adSettings, listener);
    }

    public void loadAd() {
        if (null != mNativeAdBase) {
            mNativeAdBase.loadAd();
        }
    }
}
