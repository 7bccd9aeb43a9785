/*
 * Defines one loader per position and source: it is given a Bundle of parameters and named custom
 * views, loads into a parent ViewGroup for an Activity, and reports problems to a listener.
 */
package com.torbedor.iReader.module.idriver.ad.loader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * Loads the ad of one position from one ad source.
 */
public interface IAdLoader {
    void loadAd(Activity act, IAdLoaderListener listener, ViewGroup parentView, boolean isS);

    void setParam(Bundle param);

    void setCustomView(Map<String, View> views);

    void onDestroy();
}
