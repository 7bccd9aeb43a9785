/*
 * Receives Hyphenate notification events and, for taps and for arrivals, reads the message's
 * extras as a JSON object, takes its "extras" string and passes that to PushUtils. A tap goes to
 * both the click and vendor handlers on the calling thread. An arrival flagged as not needing a
 * notification is handled later on the main thread, and only when the stored push-channel setting
 * selects this channel. Failures at any step are logged and swallowed, so a bad payload never
 * throws out of either callback.
 */
package com.torbedor.iReader.thirdplatform.push.easepush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hyphenate.notification.EMNotificationMessage;
import com.hyphenate.notification.core.EMNotificationIntentReceiver;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import com.torbedor.iReader.thirdplatform.push.PushUtils;

/**
 * Routes notification taps and arrivals to PushUtils, using the "extras" string
 * inside the message's JSON extras.
 */
public class EaseMobReceiver extends EMNotificationIntentReceiver {
    public static String MOB_RECEIVER_TAG = "EaseMobReceiver";

    @Override
    public void onNotificationClick(Context context, EMNotificationMessage emNotificationMessage) {
        LOG.I(MOB_RECEIVER_TAG, "====== onNotificationClick ======");
        if (emNotificationMessage == null) {
            LOG.E(MOB_RECEIVER_TAG, "emNotificationMessage is null");
            return;
        }
        LOG.D(MOB_RECEIVER_TAG, "onNotificationClick: " + emNotificationMessage.toString());

        try {
            String ext = emNotificationMessage.getExtras();
            if (!TextUtils.isEmpty(ext)) {
                JSONObject json = new JSONObject(ext);
                // The empty default puts a missing key into the same empty check as an empty
                // value, so neither case passes anything on.
                String extra = json.optString("extras", "");
                if (!TextUtils.isEmpty(extra)) {
                    LOG.I(MOB_RECEIVER_TAG, "extra -> msg valid ");
                    // Both handlers get the same string and a null second argument; the arrival
                    // path below calls only the click handler.
                    PushUtils.handleClickMessage(extra, null);
                    PushUtils.handleVendorMessage(context, extra, null);
                } else {
                    LOG.E(MOB_RECEIVER_TAG, "extra is null");
                }
            } else {
                LOG.E(MOB_RECEIVER_TAG, "ext is null");
            }
        } catch (Exception e) {
            LOG.E(MOB_RECEIVER_TAG, "环信PUSH处理通道push发生错误：\n" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, EMNotificationMessage emNotificationMessage) {
        final EMNotificationMessage message = emNotificationMessage;
        LOG.D(MOB_RECEIVER_TAG, "onNotifyMessageArrived:" + emNotificationMessage.toString());
        // Only messages flagged as not needing a notification are processed here; others are only
        // logged.
        if (!emNotificationMessage.isNeedNotification()) {
            // The work is posted to the main looper, so it runs later on the UI thread rather than
            // inside this callback.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // run ui thread
                    if (SPHelper.getInstance().getString("EnablePlatformPush", "youmeng").equalsIgnoreCase("huanxin")) {
                        try {
                            String ext = message.getExtras();
                            if (!TextUtils.isEmpty(ext)) {
                                JSONObject json = new JSONObject(ext);
                                String extra = json.optString("extras", "");
                                if (!TextUtils.isEmpty(extra)) {
                                    LOG.I(MOB_RECEIVER_TAG, "extra -> msg valid ");
                                    PushUtils.handleClickMessage(extra, null);
                                } else {
                                    LOG.E(MOB_RECEIVER_TAG, "extra is null");
                                }
                            } else {
                                LOG.E(MOB_RECEIVER_TAG, "ext is null");
                            }
                        } catch (Exception e) {
                            LOG.E(MOB_RECEIVER_TAG, "处理环信通道push发生错误：\n" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }
}
