/*
 * Confirms a QR-code login by posting server-supplied parameters, adding the current account's
 * user name, session id, timestamp and signature, and reporting a numeric result to an
 * AccountResultCallback. parseParams turns a reply's keys array and values object into the map the
 * constructor takes, and startQrLogin signs and posts that map. The result is 1 for success, 2 for
 * an HTTP error or a non-zero server code, and 3 for an unparseable reply. cancel only sets a flag
 * that is checked when the response arrives, so the request still runs but no callback or toast
 * follows.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码登录任务
 */
public class QrLoginTask {
    private StatisticsHttpRequest request;
    private AccountResultCallback callback;

    private boolean                      cancelled = false;
    private HashMap<String, String> params;
    /**
     * The map is kept by reference, and startQrLogin writes the account and sign fields into it,
     * so the caller's map changes.
     */
    public QrLoginTask(HashMap<String, String> params) {
        this.params = params;
    }


    /**
     * 请求一个登录链接
     *
     * @param callback
     */
    public void startQrLogin(AccountResultCallback callback) {
        this.callback = callback;
        // A null or empty map does nothing: no request is sent and no callback is called.
        if (params != null && !params.isEmpty()) {
            request = new StatisticsHttpRequest(new ResponseCallback() {
                @Override
                public void onHttpEvent(int what, Object response) {
                    if (what == 5) { // 请求返回
                        handleResponse((String) response);
                    } else if (what == 0) { // 请求出错
                        notifyResult(2); //request error
                    }
                }
            });

            params.put(QrLoginKeys.keyUserName, Account.getInstance().getUserName()); //username
            params.put(QrLoginKeys.keySessionId, Account.getInstance().getSessionId()); //session id
            params.put(QrLoginKeys.keyTimestamp, String.valueOf(System.currentTimeMillis()));

            // The signing string is built from every entry present before sign is added, including
            // the three account fields just put.
            String sign = Util.getSortedParamStr(params);
            sign = Account.getInstance().encryptWithKey(sign);
            params.put("sign", sign);
            request.postFormByChannel(URL.appendURLParam(URL.URL_ACCOUNT_QR_LOGIN), params);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    private void handleResponse(String json) {
        if (cancelled) return; //如果请求已经取消了，这个线程直接返回
        try {
            JSONObject jObject = new JSONObject(json);
            int retCode = jObject.getInt("code");
            // Only code 0 counts as success. It shows the toast and calls onResult(1) directly,
            // since cancelled was already checked on entry.
            if (retCode == 0) {
                APP.showToast(AppStrings.account_qr_login_success);
                if (callback != null) {
                    callback.onResult(1);
                }
            } else {
                notifyResult(2); //request error
            }
        } catch (JSONException e) {
            notifyResult(3);
        }
    }

    /**
     * Common exit for failure results; after cancel it drops the result.
     */
    private void notifyResult(int ret) {
        if (cancelled) return; //如果已经取消了，什么都不做
        if (callback != null) {
            callback.onResult(ret);
        }
    }

    /**
     * Builds the parameter map from keys (an array of names) and values (an object). For example,
     * keys ["a"] with values {"a":"1"} gives {a=1}. A missing array, object or key makes the whole
     * result null.
     */
    public static final HashMap<String, String> parseParams(JSONObject jResp) {
        HashMap<String, String> params = null;
        try {
            JSONArray keys = jResp.getJSONArray("keys");
            JSONObject values = jResp.getJSONObject("values");
            int length = keys == null ? 0 : keys.length();

            params = new HashMap<String, String>();
            for (int i = 0; i < length; i++) {
                String key = keys.getString(i);
                String val = values.getString(key);
                params.put(key, val);
            }
        } catch (JSONException e) {
            LOG.E("log", e.getMessage());
            params = null;
        }
        return params;
    }

    private class QrLoginKeys {
        final static String keyUserName = "user_name";
        final static String keySessionId = "session_id";
        final static String keyTimestamp = "timestamp";
        final static String keySign = "sign";
    }
}
