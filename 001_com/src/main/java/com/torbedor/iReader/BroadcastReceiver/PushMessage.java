/*
 * Decodes push payloads into a PushMessage that holds an action code, a Body (type, data JSON
 * text, push id, user name) and a validity window. When asked, parse Base64-decodes and
 * DES-decrypts the content with the built-in key before reading the JSON. It returns null on any
 * failure instead of throwing.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.text.TextUtils;

import app.util.AppLog;
import app.util.Base64Util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;

    public static final String EMPTY_STRING = "";
    private static final String DES_KEY = "InternIten";

    /**
     * Uses the provider's default mode and padding for "DES". DESKeySpec needs at least 8 key
     * bytes and uses the first 8. Any error, including bad padding from a wrong key, yields null.
     */
    public static byte[] decryptDes(byte[] src, String deKey) {
        try {
            // DES算法要求有一个可信任的随机数源
            SecureRandom sr = new SecureRandom();

            DESKeySpec dks = new DESKeySpec(deKey.getBytes());
            // 创建一个密匙工厂，然后用它把DESKeySpec转换成
            // 一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);

            // Cipher对象实际完成解密操作
            Cipher cipher = Cipher.getInstance("DES");
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, key, sr);
            // 正式执行解密
            return cipher.doFinal(src);
        } catch (Exception e) {
        }
        return null;
    }


    public static PushMessage parse(String content, boolean decrypt) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        try {
            JSONObject object = null;
            if (decrypt) {

                // When decryptDes returns null, new String throws, and the generic catch turns
                // that into a null return.
                byte[] src = Base64Util.decode(content);
                byte[] realByte = decryptDes(src, DES_KEY);
                String s = new String(realByte);
                AppLog.logInfo("PushMessage", EMPTY_STRING + s);
                object = new JSONObject(s);
            } else {
                AppLog.logInfo("PushMessage", EMPTY_STRING + content);
                object = new JSONObject(content);
            }

            PushMessage pushMessage = new PushMessage();
            // action, body, body.type and expire with both times are required, because getInt,
            // getJSONObject and getLong throw when a key is missing. user_name and push_id default
            // to empty strings. data stays null when it is absent or not an object.
            pushMessage.action = object.getInt("action");

            JSONObject bodyObj = object.getJSONObject("body");
            pushMessage.body.type = bodyObj.getInt("type");
            pushMessage.body.userName = bodyObj.optString("user_name");
            JSONObject dataObject = bodyObj.optJSONObject("data");
            if (dataObject != null) {
                pushMessage.body.data = dataObject.toString();
            }
            pushMessage.body.pushId = bodyObj.optString("push_id");

            JSONObject expireObj = object.getJSONObject("expire");
            pushMessage.startTime = expireObj.getLong("start_time");
            pushMessage.endTime = expireObj.getLong("end_time");

            return pushMessage;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the device clock and an open interval, unlike the receiver's check, which uses
     * server-or-phone time and five minutes of grace after endTime.
     */
    public boolean isActive() {
        long time = System.currentTimeMillis();
        return time > startTime && time < endTime;
    }

    public PushMessage() {

    }

    public int action;
    public Body body = new Body();
    public long startTime, endTime;

    /**
     * Body is a non-static inner class, so each instance is bound to its PushMessage; the body
     * field initializer creates it.
     */
    public class Body {
        public int type;
        public String data;
        public String pushId;
        public String userName;
    }
}
