/*
 * Reacts only to the close-system-dialogs broadcast whose reason extra is exactly homekey; a null
 * intent, another action or any other reason does nothing. On a match it calls
 * BEvent.trigUploadTimer(0, 1) at once.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * 书架注册的 Home 键监听 (ACTION_CLOSE_SYSTEM_DIALOGS, reason 为 homekey): 用户按 Home 离开应用时,
 * 立即上传排队中的统计事件
 */
public class HomeKeyEventReceiver extends BroadcastReceiver {

    private static final String KEY_REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        if (REASON_HOME_KEY.equals(intent.getStringExtra(KEY_REASON))) {
            BEvent.trigUploadTimer(0, 1);
        }
    }
}
