/*
 * Single shared handler for taps on Umeng notifications: openActivity and dealWithCustomAction
 * both end in the same path, which scans the message's extra map for the msg key and forwards its
 * value to PushUtils.handleVendorMessage.
 */
package com.vellelor.xincao.likan;

import android.content.Context;

import com.android.internal.util.Predicate;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.thirdplatform.push.PushUtils;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

/**
 * 输出umeng push的消息
 */
public class PushUmengClickHandler extends UmengNotificationClickHandler {

    public static final String TAG = "UmengPushAgent.PushUmengClickHandler";
    /**
     * Created eagerly when the class loads; with the private constructor, getInstance always
     * returns this one object.
     */
    private static PushUmengClickHandler INSTANCE = new PushUmengClickHandler();

    private PushUmengClickHandler() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static PushUmengClickHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void openActivity(Context context, UMessage uMessage) {
        LOG.I(TAG, "====== openActivity ======");
        dealWithCustomAction(context, uMessage);
    }

    @Override
    public void dealWithCustomAction(Context context, UMessage uMessage) {
        LOG.I(TAG, "====== dealWithCustomAction ======");
        if (uMessage == null) {
            LOG.E(TAG, "uMessage is null");
            return;
        }


        /**
         *  处理额外的消息
         */
        String pushMessage = null;
        if (uMessage.extra != null) {
            // The loop logs every key instead of stopping at msg; pushMessage takes the value
            // stored under msg, which may itself be null.
            for (Map.Entry<String, String> entry : uMessage.extra.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                LOG.I(TAG, "extra -> key= " + key);
                if ("msg".equals(key)) {
                    LOG.I(TAG, "pushMessage valid");
                    pushMessage = value;
                }
            }
        } else {
            LOG.E(TAG, "uMessage extra is null");
        }
        /**
         * 处理厂商通道PUSH
         */
        try {
            // Reached even when extra is missing or has no msg, so handleVendorMessage can receive
            // null; anything it throws is caught and logged so the click does not crash.
            PushUtils.handleVendorMessage(context, pushMessage, "");
        } catch (Exception e) {
            LOG.E(TAG, "处理厂商通道push发生错误：\n" + e.getMessage());
            e.printStackTrace();
        }
    }
}
