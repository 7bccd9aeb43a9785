/*
 * Defines an ad slot view as a binder with direct calls for setup, extras, loading and teardown,
 * alongside transact.
 */
package com.torbedor.iReader.module.idriver.ad;

import android.os.Bundle;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * An ad slot's view from the ad module; commands go through transact.
 */
public interface IAdView extends IBinder {
    void initAdManager();

    void setExtras(Bundle extras);

    void loadAd();

    void onDestroy();
}
