/*
 * Receives pushes delivered through the Meizu vendor channel and logs each one; every override
 * first passes the message to the MeizuPushReceiver superclass, so the library's own handling runs
 * before these log lines and none of it is replaced here.
 */
package com.vellelor.xincao.likan;

import android.content.Context;
import android.content.Intent;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

import org.android.agoo.mezu.MeizuPushReceiver;

/**
 * 魅族push接收器，输出收到的消息
 */
public class MeizuTestReceiver extends MeizuPushReceiver {

    /**
     * Log tag shared by all three callbacks; its UmengPushAgent prefix groups these lines with the
     * other push classes' logs.
     */
    public static final String TAG = "UmengPushAgent.MeizuTestReceiver";

    public MeizuTestReceiver() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        super.onMessage(context, intent);
        LOG.I(TAG, "====== onMessage intent ======");
        if (intent != null) {
            LOG.I(TAG, "intent= " + intent.toString());
        }
    }

    @Override
    public void onMessage(Context context, String message, String platformExtra) {
        super.onMessage(context, message, platformExtra);
        LOG.I(TAG, "====== onMessage message platformExtra ======");
        // Only the message is null-checked, so a null platformExtra is printed as the text null.
        if (message != null) {
            LOG.I(TAG, "message= " + message + ", platformExtra=" + platformExtra);
        }
    }

    @Override
    public void onMessage(Context context, String message) {
        super.onMessage(context, message);
        LOG.I(TAG, "====== onMessage s  ======");
        if (message != null) {
            LOG.I(TAG, "s= " + message);
        }
    }

}
