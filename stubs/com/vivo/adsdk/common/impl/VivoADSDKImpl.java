/*
 * Stand-in for the vivo ad SDK's implementation (com.vivo.adsdk.common.impl.VivoADSDKImpl), an
 * outside SDK that no registry serves. It holds no ads: init does nothing and no ad is cached.
 */
package com.vivo.adsdk.common.impl;

import android.app.Activity;
import android.content.Context;

import com.vivo.adsdk.ads.splash.SplashADSettings;
import com.vivo.adsdk.common.VivoADSDK;

public class VivoADSDKImpl extends VivoADSDK {
    private static final VivoADSDKImpl INSTANCE = new VivoADSDKImpl();

    public static VivoADSDKImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void init(Context context, String accountId) {
    }

    @Override
    public void init(Context context, String accountId, String debug) {
    }

    @Override
    public void initQ(Context context) {
    }

    @Override
    public void refreshAD(Activity activity, SplashADSettings adSettings) {
    }

    @Override
    public void setManualDownload() {
    }

    @Override
    public void setPreferClientWebview() {
    }

    @Override
    public boolean existCachedAd() {
        return false;
    }

    @Override
    public void useTestServer(String url) {
    }
}
