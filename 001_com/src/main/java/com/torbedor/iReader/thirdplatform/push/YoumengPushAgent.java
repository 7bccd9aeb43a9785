package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.umeng.message.IUmengRegisterCallback;
import com.vellelor.xincao.likan.PushUmengClickHandler;

/**
 * Push through Umeng ("youmeng"): the device registers with the Umeng SDK, whose device token is the
 * aid; the alias is bound on the app's own server (PushManager.uploadAlias) once a token is had.
 */
public class YoumengPushAgent extends PushAgent {
    private static final String TAG = "UmengPushAgent";
    private static String deviceToken;
    private String alias;

    @Override
    public void onApplicationCreate(Context context) {
        com.umeng.message.PushAgent sdk = com.umeng.message.PushAgent.getInstance(context);
        sdk.setMessageHandler(UmengPushHandler.getInstance());
        sdk.setNotificationClickHandler(PushUmengClickHandler.getInstance());
    }

    @Override
    public void startPush(Context context) {
        com.umeng.message.PushAgent.getInstance(context).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String token) {
                deviceToken = token;
                PushManager.getInstance().bindAliasIfNeeded();
            }

            @Override
            public void onFailure(String code, String message) {
                LOG.E(TAG, "register failed: " + code + " " + message);
            }
        });
    }

    @Override
    public void stopPush(Context context) {
        alias = null;
    }

    /** Only a registered device (one with a token) can be bound. */
    @Override
    public void bindAlias(Context context, String alias) {
        if (!TextUtils.isEmpty(deviceToken)) {
            this.alias = alias;
        }
    }

    @Override
    public boolean isAliasSet() {
        return alias != null;
    }

    @Override
    public String getAid() {
        return deviceToken;
    }

    @Override
    public int getPlatformCode() {
        return 1;
    }

    @Override
    public String getChannelName() {
        return "youmeng";
    }

    public void setDebugMode(boolean debug) {
        com.umeng.message.PushAgent.getInstance(APP.getAppContext()).setDebugMode(debug);
    }
}
