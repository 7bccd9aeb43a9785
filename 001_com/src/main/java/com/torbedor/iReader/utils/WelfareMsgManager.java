/*
 * Fetches the latest welfare message from the server, stores it as JSON in SPHelperTemp under one
 * key and announces it with a local broadcast, so receivers read it back through
 * getWelfareMsgFromSp. A fetch is tagged with a type, boot or message, which is copied onto the
 * bean before it is saved. Static flags allow only one fetch at a time and only one boot fetch per
 * process. After a message is read, callers clear it and report its ids back to the server.
 */
package com.torbedor.iReader.utils;

import com.torbedor.iReader.account.BaseAccountLogin;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONObject;

public class WelfareMsgManager {

    public final static String ACTION_RECEIVE_WELFARE_NEW_MSG = "receive_welfare_new_msg";

    public static final String TAG = WelfareMsgManager.class.getSimpleName();

    /**
     * Set when a fetch starts and cleared only when the listener sees state 5 or 0, so until then
     * every later fetchWelfareMsg call returns early.
     */
    public static boolean sIsLoading = false;
    /**
     * Set when a boot fetch starts, not when it succeeds, so fetchWelfareMsgWhenBoot will not
     * retry in this process even if that fetch fails.
     */
    public static boolean sHasLoadWelfareMsgBoot = false;

    public static final String TYPE_BOOT = "boot";
    public static final String TYPE_NEW_MSG = "message";

    public static class WelfareMsgBean {

        @JSONField(name = "isRedPoint")
        public boolean isRedPoint;
        @JSONField(name = "isHasNewGift")
        public boolean isHasNewGift;
        @JSONField(name = "messageId")
        public String messageId;
        @JSONField(name = "moduleType")
        public String moduleType;
        @JSONField(name = "groupType")
        public String groupType;
        @JSONField(name = "text")
        public String text;
        @JSONField(name = "readTaskAmount")
        public int readTaskAmount;
        @JSONField(name = "redPointType")
        public int redPointType;
        @JSONField(name = "type")
        public String type;//接口类型，boot或message

        public static int hash(Object... values) {
            return Arrays.hashCode(values);
        }

        /**
         * Compares every field except type, so a boot message and a message-type message with the
         * same content are equal; hashCode uses the same eight fields to stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || WelfareMsgBean.class != o.getClass()) return false;
            WelfareMsgBean that = (WelfareMsgBean) o;
            return isRedPoint == that.isRedPoint
                    && isHasNewGift == that.isHasNewGift
                    && TextUtils.equals(messageId, that.messageId)
                    && TextUtils.equals(moduleType, that.moduleType)
                    && TextUtils.equals(groupType, that.groupType)
                    && TextUtils.equals(text, that.text)
                    && readTaskAmount == that.readTaskAmount
                    && redPointType == that.redPointType;
        }

        @Override
        public int hashCode() {
            return hash(isRedPoint, isHasNewGift, messageId, moduleType, groupType, text, readTaskAmount, redPointType);
        }
    }

    public static void fetchWelfareMsgWhenNewMsg() {
        // The stored message is removed before the fetch, so it stays cleared even when the fetch
        // is skipped or returns no body.
        clearWelfareMsg();
        fetchWelfareMsg(TYPE_NEW_MSG);
    }

    /**
     * 获取最新消息
     *
     * @param type boot和message
     */
    public static void fetchWelfareMsg(final String type) {
        // Skips when a fetch is already in flight or Device.getNetType() returns -1. The flag is a plain
        // static with no locking, so callers are assumed to share one thread.
        if (sIsLoading || Device.getNetType() == -1) {
            return;
        }
        sIsLoading = true;
        // Marked at request start so a concurrent call to fetchWelfareMsgWhenBoot does not queue a
        // second boot fetch.
        if (TYPE_BOOT.equals(type)) {
            sHasLoadWelfareMsgBoot = true;
        }
        HttpChannel netChannel = new HttpChannel();
        netChannel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask channel, int state, Object obj) {
                switch (state) {
                    case 5:
                        sIsLoading = false;
                        // Only a non-empty body field is parsed and saved; an empty body leaves
                        // the stored message as it was.
                        if (obj != null && obj instanceof String) {
                            try {
                                LOG.D(TAG, "fetchWelfareMsg : " + obj);
                                JSONObject jsonObject = new JSONObject((String) obj);
                                String body = jsonObject.optString("body");
                                if (!TextUtils.isEmpty(body)) {
                                    WelfareMsgBean bean = JSON.parseObject(body, WelfareMsgBean.class);
                                    if (bean != null) {
                                        // The bean is serialized again after type is set, so the
                                        // stored JSON holds the server fields plus type.
                                        bean.type = type;
                                        saveWelfareMsgToSp(JSON.toJSONString(bean));
                                        sendBroadcast();
                                    }
                                }

                            } catch (Exception e) {
                                // A malformed response is logged and dropped without sending a
                                // broadcast.
                                LOG.e(e);
                            }
                        }
                        break;
                    case 0:
                        sIsLoading = false;
                        break;
                    default:
                        break;
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        // usr is present while signParams runs and is removed before the query string is built, so
        // it is not sent as a URL parameter.
        params.put("usr", PluginRely.getUserName());
        BaseAccountLogin.signParams(params);
        params.remove("usr");

        StringBuilder paramsStr = new StringBuilder(URL.URL_WELFARE_MSG);
        paramsStr.append(Util.getUrledParamStr(params, ""));

        // The signed parameters are appended to URL_WELFARE_MSG, and appendURLParam then adds its
        // own parameters to the whole URL.
        netChannel.loadWithCache(URL.appendURLParam(paramsStr.toString()), 2, 1);
    }

    public static void fetchWelfareMsgWhenBoot() {
        if (!sHasLoadWelfareMsgBoot) {
            fetchWelfareMsg(TYPE_BOOT);
        }
    }

    public static void sendBroadcast() {
        Intent intent = new Intent(ACTION_RECEIVE_WELFARE_NEW_MSG);
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
    }

    public static void saveWelfareMsgToSp(String bubbleInfoJsonStr) {
        LOG.D(TAG, "saveWelfareBubbleInfoToSp : " + bubbleInfoJsonStr);
        SPHelperTemp.getInstance().setString("SP_KEY_WELFARE_MSG", bubbleInfoJsonStr);
    }

    /**
     * 清理已读消息
     */
    public static void clearWelfareMsg() {
        SPHelperTemp.getInstance().remove("SP_KEY_WELFARE_MSG");
    }

    public static WelfareMsgBean getWelfareMsgFromSp() {
        // Returns null when nothing is stored or the stored text fails to parse; parse errors are
        // swallowed.
        String jsonStr = SPHelperTemp.getInstance().getString("SP_KEY_WELFARE_MSG", "");
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return JSON.parseObject(jsonStr, WelfareMsgBean.class);
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * 消息已读回调
     */
    public static void reportHasReadMsg(WelfareMsgBean bean) {
        if (bean == null) {
            return;
        }
        HttpChannel netChannel = new HttpChannel();
        netChannel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask channel, int state, Object obj) {
                switch (state) {
                    case 5: {
                        if (obj != null && obj instanceof String) {
                            LOG.D(TAG, "reportHasReadMsg : " + obj);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        // The single messageId is sent under the plural key msgIds, together with the module and
        // group types that identify the message.
        params.put("msgIds", bean.messageId);
        params.put("moduleType", bean.moduleType);
        params.put("groupType", bean.groupType);
        BaseAccountLogin.signParams(params);

        String url = URL.URL_WELFARE_MSG_READ;
        try {
            // The signed parameters are sent as a UTF-8 URL-encoded POST body instead of a query
            // string; any encoding or send error is ignored, and the response is only logged.
            byte[] body = Util.getUrledParamStr(params, "").getBytes("UTF-8");
            netChannel.post(URL.appendURLParam(url), body);
        } catch (Throwable e) {
        }
    }

}
