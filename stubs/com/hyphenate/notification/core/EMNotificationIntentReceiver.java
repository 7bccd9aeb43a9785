// Stand-in for the Easemob (Hyphenate) push SDK: the receiver that hands notifications to the app.
// No Easemob push service is here, so no broadcast carries one.
package com.hyphenate.notification.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hyphenate.notification.EMNotificationMessage;

public class EMNotificationIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onNotificationClick(Context context, EMNotificationMessage message) {
    }

    public void onNotifyMessageArrived(Context context, EMNotificationMessage message) {
    }
}
