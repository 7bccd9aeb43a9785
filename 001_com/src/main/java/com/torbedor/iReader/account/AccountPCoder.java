/*
 * Requests a phone verification code, sent by SMS or by phone call, and reads the server's reply.
 * sendPCode builds the form parameters, hands them to BaseAccountLogin.signParams, tells the
 * listener set through setCallback, and posts them. The reply goes to a PCodeCallback built with
 * this object and the send type, and parseResponse then fills code, msg, interval and remains.
 * setCountryCode and setCallback only affect requests sent after they are called.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpRequest;

import org.json.JSONObject;

/**
 * 发送手机验证码（短信或电话）
 */
public class AccountPCoder {

    /**
     * Told through onSend just before each request is posted; may be null, in which case nothing
     * is notified.
     */
    SendListener callback;

    /**
     * Filled by parseResponse, where code 0 means success.
     */
    int code;
    String msg;
    int interval;
    int remains;

    /** 网络请求 */
    private HttpRequest request;

    /** 请求参数 */
    class RequestKeys
    {
        static final String KEY_PHONE = "phone";
        static final String KEY_TRANS_MODE = "trans_mode";
        static final String KEY_FLAG = "flag";
        static final String KEY_COUNTRY_CODE = "country_code";
        static final String VALUE_TRUE = "1";
        static final String VALUE_FALSE = "0";
    }

    /** 返回参数 */
    class ResponseKeys
    {
        static final String KEY_CODE = "code";
        static final String KEY_MSG = "msg";
        static final String KEY_BODY = "body";
        static final String KEY_INTERVAL = "interval";
        static final String KEY_REMAINS = "remains";
    }

    /** 发送类型 */
    public static final int SEND_TYPE_SMS = 0;
    public static final int SEND_TYPE_PHONE = 1;
    enum SendType {
        sms, phone
    }

    private String countryCode;

    /**
     * 发送验证码
     * @param mobile 手机号
     * @param sendType 发送类型
     * @param isCheck 标志
     */
    public void sendPCode(String mobile, int sendType, boolean isCheck)
    {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // country_code is sent only when a non-empty code was set; otherwise the key is left out
        // of the request entirely.
        if (!TextUtils.isEmpty(countryCode)){
            params.put(RequestKeys.KEY_COUNTRY_CODE, countryCode);
        }
        params.put(RequestKeys.KEY_PHONE, mobile);
        // The send type goes over as its number, so SEND_TYPE_SMS gives "0" and SEND_TYPE_PHONE
        // gives "1".
        params.put(RequestKeys.KEY_TRANS_MODE, String.valueOf(sendType));
        params.put(RequestKeys.KEY_FLAG, isCheck ? RequestKeys.VALUE_TRUE : RequestKeys.VALUE_FALSE);
        BaseAccountLogin.signParams(params);

        // A new HttpRequest is made on every call and replaces the one held in request.
        request = new HttpRequest(new PCodeCallback(this, sendType));

        if (null != callback)
            callback.onSend();

        request.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PCODE_GET), params);
    }

    public void setCountryCode(final String code)
    {
        countryCode = code;
    }

    /** 设置发送回调 */
    public void setCallback(SendListener callback) {
        this.callback = callback;
    }

    /**
     * 解析返回结果
     * <li>返回码为 0 时返回 true</li>
     * <li>其他返回码或解析失败时返回 false</li>
     */
    final boolean parseResponse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            code = jsonObj.getInt(ResponseKeys.KEY_CODE);
            msg = jsonObj.optString(ResponseKeys.KEY_MSG);
            JSONObject body = jsonObj.optJSONObject(ResponseKeys.KEY_BODY);
            // When interval or remains is missing, each defaults to 120. If the reply has no body
            // object, optJSONObject returns null and this line throws, so the method returns false
            // even when code is 0, and code and msg keep the values already read.
            interval = body.optInt(ResponseKeys.KEY_INTERVAL, 120);
            remains = body.optInt(ResponseKeys.KEY_REMAINS, 120);
            return (code == 0);
        } catch (Exception e) {
            return false;
        }
    }
}
