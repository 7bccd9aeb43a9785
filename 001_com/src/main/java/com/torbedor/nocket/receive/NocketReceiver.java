package com.torbedor.nocket.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.torbedor.nocket.core.NetworkHelper;
import com.torbedor.nocket.core.NocketHub;

import app.util.AppLog;

/**
 * Handles the account, switch and connectivity broadcasts. Each action only updates NocketHub or
 * NetworkHelper state and starts no work of its own.
 */
public class NocketReceiver extends BroadcastReceiver {

    /**
     * 心跳总开关操作
     */
    public static final String actionChangeSwitch = "com.torbedor.nocket.action.changeswitch";
    /**
     * 切换开关
     */
    public static final String keyNocketSwitch = "nocket_switch";

    /**
     * 切换账号操作
     */
    public static final String actionChangeAccount = "com.torbedor.nocket.action.changeaccount";
    /**
     * 用户名
     */
    public static final String keyUserName = "userName";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        AppLog.debug("NocketReceiver:" + intent.getAction());

        if (actionChangeAccount.equals(intent.getAction())) {
            // A missing userName extra stores null as the device id.
            NocketHub.getInstance().deviceId = intent.getStringExtra(keyUserName);
        } else if (actionChangeSwitch.equals(intent.getAction())) {
            // When the intent has no nocket_switch extra, the current debug value is kept.
            NocketHub.getInstance().debugMode = intent.getBooleanExtra(keyNocketSwitch, NocketHub.getInstance().isDebug());
        }else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
            // The whole intent is passed on so NetworkHelper can read the connectivity extras
            // itself.
            NetworkHelper.getInstance().onConnChange(intent);
            AppLog.debug("PushReceiver received CONNECTIVITY_CHANGE");
        }

    }
}
