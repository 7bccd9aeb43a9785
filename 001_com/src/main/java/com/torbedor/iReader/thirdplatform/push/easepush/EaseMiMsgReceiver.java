/*
 * Logs the JSON content of a tapped MiPush notification, then always hands the tap to the
 * Hyphenate base receiver for its normal click handling.
 */
package com.torbedor.iReader.thirdplatform.push.easepush;

import android.content.Context;

import com.hyphenate.push.platform.mi.EMMiMsgReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class EaseMiMsgReceiver extends EMMiMsgReceiver {
    public static final String MI_RECEIVER_TAG = "EaseMiMsgReceiver";

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        //小米平台消息处理
        String ext = miPushMessage.getContent();
        //处理消息内容
        try {
            // Parsing only feeds the log line; content that is not valid JSON just prints a stack
            // trace, and the call still reaches the base class.
            JSONObject jsonObject = new JSONObject(ext);
            LOG.D(MI_RECEIVER_TAG, MI_RECEIVER_TAG + " ext: " + jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onNotificationMessageClicked(context, miPushMessage);
    }
}
