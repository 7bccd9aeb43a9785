/*
 * Fetches an authorization code for an app id by posting a signed form, then blocks the calling
 * thread until the response callback reports success or error. fetchAuthCode starts the request
 * and waits on lock until signalDone sets done. The callback parses the JSON into code and
 * authCode before it releases the waiter. The returned value stays null if the request fails or
 * the response code is not 0. Once done is set it stays set, so a second call on the same instance
 * returns without waiting.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.ResponseCallback;
import com.torbedor.net.StatisticsHttpRequest;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 授权码获取任务
 */
public class AuthCodeFetcher {

    StatisticsHttpRequest request;
    int                   code;
    String                authCode;
    AuthCodeCallback      callback;
    /**
     * done lets the waiter skip wait() when the callback has already fired, and lock is the
     * monitor both sides use.
     */
    boolean               done;
    Object                lock = new Object();

    public AuthCodeFetcher() {
    }

    /**
     * 获取授权码，阻塞等待请求结束
     *
     * @return 授权码
     */
    public String fetchAuthCode(String appId, String pkgName, String pkgHash) {
        Map<String, String> params = buildParams(appId);
        new StatisticsHttpRequest(new ResponseCallback() {
            @Override
            public void onHttpEvent(int what, Object response) {
                if (what == 5) { // 请求返回
                    // Parsing runs before signalDone, so authCode is already set when the waiting
                    // thread wakes.
                    parseResponse((String) response);
                    signalDone();
                } else if (what == 0) { // 请求出错
                    signalDone();
                }
            }
        }).postFormByChannel(URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTH_CODE), params);
        synchronized (lock) {
            // Checking done under the lock covers a response that arrived before this point;
            // without the check the thread would wait for a notify that already happened.
            if (!done) {
                try {
                    // An interrupt is only logged, and the method then returns authCode, which is
                    // still null unless the response was already parsed.
                    lock.wait();
                } catch (InterruptedException e) {
                    LOG.e(e);
                }
            }
        }
        return authCode;
    }

    private void signalDone() {
        synchronized (lock) {
            done = true;
            lock.notifyAll();
        }
    }

    protected Map<String, String> buildParams(String appId) {
        // The TreeMap keeps keys sorted, so getSortedParamStr builds the signing string in a fixed
        // key order. The sign entry is added only after signing, so it is not part of its own
        // input.
        SortedMap<String, String> map = new TreeMap<String, String>();
        map.put(AuthCodeRequestKeys.keyUserName, Account.getInstance().getUserName());
        map.put(AuthCodeRequestKeys.keySessionId, Account.getInstance().getSessionId());
        map.put(AuthCodeRequestKeys.keyTimestamp, String.valueOf(System.currentTimeMillis()));
        map.put(AuthCodeRequestKeys.keyAppId, appId);
        String signSrc = Util.getSortedParamStr(map);
        map.put(AuthCodeRequestKeys.keySign, Account.getInstance().encryptWithKey(signSrc));
        return map;
    }

    /**
     * Returns true only when code is 0 and body.auth_code is present. Any parse error or missing
     * key is printed and yields false, and authCode keeps its earlier value.
     */
    protected boolean parseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            code = json.getInt(AuthCodeResponseKeys.keyCode);
            if (code == 0) {
                JSONObject mJsonBody = json.getJSONObject(AuthCodeResponseKeys.keyBody);
                authCode = mJsonBody.getString(AuthCodeResponseKeys.keyAuthCode);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //返回内容的解析key
    class AuthCodeResponseKeys {
        final static String keyCode     = "code";
        final static String keyMsg      = "msg";
        final static String keyBody     = "body";
        final static String keyAuthCode = "auth_code";
    }

    //请求授权码参数key
    class AuthCodeRequestKeys {
        final static String keyAppId       = "app_id";
        final static String keyUserName    = "user_name";
        final static String keySessionId   = "session_id";
        final static String keyTimestamp   = "timestamp";
        final static String keyPackageName = "package_name";
        final static String keyPackageHash = "package_hash";
        final static String keySign        = "sign";
    }
}
