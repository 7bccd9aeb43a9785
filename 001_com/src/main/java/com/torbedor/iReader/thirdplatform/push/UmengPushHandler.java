/*
 * Hooks Umeng message delivery into the app's push flow through one eagerly created instance. For
 * notification messages, it finds the "msg" extra and decrypts and parses it only to record a
 * reach event, leaving the Umeng base class to build the notification. For custom messages, it
 * moves to the main thread, checks that Umeng is the provider selected in preferences, and hands
 * the payload to PushUtils.handleClickMessage for routing.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

public class UmengPushHandler extends UmengMessageHandler {
    public static final String UMENG_HANDLER_TAG = "UmengPushAgent.PushUmengHandler";

    private static UmengPushHandler instance = new UmengPushHandler();
    private UmengPushHandler() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static UmengPushHandler getInstance() {
        return instance;
    }

    /**
     * Always returns the base class notification, because the parsed item feeds only tracking, and
     * that tracking adds a send_way field the click path does not add. With no extra map, or no
     * non-empty "msg" entry, tracking is skipped entirely.
     */
    @Override
    public Notification getNotification(Context context, UMessage msg) {
        String targetKey = "msg";
        String jsonStr = null;
        if (msg != null && msg.extra != null) {
            for (Map.Entry<String, String> infoItem : msg.extra.entrySet()) {
                String key = infoItem.getKey();
                String value = infoItem.getValue();
                LOG.E(UMENG_HANDLER_TAG, "getNotification -> extra -> key= " + key + ", value valid");
                if (targetKey.equals(key)) {
                    jsonStr = value;
                }
            }

            LOG.I(UMENG_HANDLER_TAG, "getNotification -> uMessage.extra is " + (msg.extra != null ? "valid" : ""));
        } else {
            LOG.E(UMENG_HANDLER_TAG, "getNotification -> uMessage.extra null");
        }

        if (TextUtils.isEmpty(jsonStr)) {
            return super.getNotification(context, msg);
        }

        PushItem pushItem = PushUtils.parsePushItem(jsonStr, "", true);
        if (pushItem != null) {
            LOG.I(UMENG_HANDLER_TAG, "getNotification -> pushItem=" + pushItem.toString());
            ArrayMap<String, String> keyMap = new ArrayMap<>();
            keyMap.put("push_id", pushItem.mPushID);
            keyMap.put("push_type", PushUtils.isBadgePush(pushItem) ?
                    "reddot":"noticebar");
            keyMap.put("action", "reach");
            keyMap.put("title", pushItem.mPushTitle);
            keyMap.put("subtitle", pushItem.mPushContent);
            keyMap.put("send_way", "Youmeng-2020feb");

            PushManager.trackPushEvent(keyMap);
        } else {
            LOG.E(UMENG_HANDLER_TAG, "getNotification -> pushItem is null");
        }
        return super.getNotification(context, msg);
    }

    @Override
    public void dealWithCustomMessage(Context context, final UMessage msg) {
        String jsonStr = msg.custom;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                String proProvider = SPHelper.getInstance().getString("EnablePlatformPush", "youmeng");
                if (!proProvider.equalsIgnoreCase("youmeng")) {
                    return;
                }

                PushUtils.handleClickMessage(msg.custom, msg.getRaw().toString());
            }
        });
    }
}
