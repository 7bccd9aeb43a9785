/*
 * Sets APP.appIsLock on every broadcast received. While the app is in the foreground, screen-off
 * schedules the app-lock runnable and user-present removes it.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;

public class ScreenFitlerReceiver extends BroadcastReceiver {

    public ScreenFitlerReceiver() {

    }

    @Override
    public void onReceive(Context mContext, Intent intent) {
        if (intent == null || mContext == null)
            return;

        APP.appIsLock = true;
        if (APP.sIsFontground) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                APP.addAppLockScreenRunnable();
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                APP.removeAppLockRunnable();
            }
        }
    }
}
