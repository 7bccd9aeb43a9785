/*
 * One eagerly created shared instance holds the ad source, which starts as an empty string.
 */
package com.vellelor.iReader.ui.activity;

/**
 * 本次开屏广告的来源 (上报用)
 */
public class SplashAdSource {

    private static final SplashAdSource sInstance = new SplashAdSource();

    private String mSource = "";

    public static SplashAdSource getInstance() {
        return sInstance;
    }

    public String getSource() {
        return mSource;
    }
}
