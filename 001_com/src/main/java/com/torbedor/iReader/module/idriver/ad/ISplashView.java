/*
 * Defines the splash ad contract: a load call that returns a boolean, a settable timeout, a
 * cancellable listener, and flags plus an Intent that the welcome screen can query.
 */
package com.torbedor.iReader.module.idriver.ad;

import android.content.Intent;

/**
 * The welcome screen's splash: loads and shows the launch ad, and tells where a click leads.
 */
public interface ISplashView {
    void startNightAnim();

    void initAdManager();

    void setAdTimeout(long timeout);

    Intent getIntent();

    boolean isClickedAdv();

    boolean isEnterAd();

    void cancelAdlistener();

    boolean loadAd();
}
