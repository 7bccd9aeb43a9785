/*
 * Sends the two free-mode requests: one sets the user's free status and one loads it. Each request
 * puts the user name (plus the status when setting) in a map and signs it with
 * BaseAccountLogin.signParams. It then appends the map as a URL-encoded query to the endpoint and
 * issues a GET through a new HttpChannel. The listener acts only on status 0 and status 5. Status
 * 0 shows a network-error toast and logs the message. Status 5 parses the JSON reply and, when
 * code is 0, passes a FreeInfo built from its body to the callback.
 */
package com.torbedor.iReader.free;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeFetcher {
    
    /**
     * The callback may be null. onFail receives the server's msg, or an empty string if the reply
     * has none. Neither callback method runs on a network error or an unparsable reply.
     */
    void requestSetFree(int status, final FreeRequester.SetFreeCallback callback) {
        HttpChannel httpChannel = new HttpChannel();
        Map<String, String> body = new HashMap<>();
        body.put("usr", Account.getInstance().getUserName());
        body.put("status", String.valueOf(status));
        // Runs after every param is in the map and before the query string is built from it, so
        // the sent query reflects the map as it is after signing.
        BaseAccountLogin.signParams(body);
        
        httpChannel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int curStatus, Object param) {
                switch (curStatus) {
                    case 0: { // 网络错误
                        APP.showToast(APP.getString(R.string.pay_result_fail_net_error));
                        if (param instanceof String) {
                            String error = (String) param;
                            LOG.E("http error", error);
                        }
                    }
                    break;
                    
                    case 5: { // 请求完成
                        String json = (String) param;
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // A reply with no code defaults to -1 and is handled as a failure.
                            int code = jsonObject.optInt("code", -1);
                            String msg = jsonObject.optString("msg", "");
                            if (code == 0) {
                                // optJSONObject yields null when body is absent or not an object,
                                // and that null is passed on to FreeInfo.fromJson.
                                JSONObject bodyStr = jsonObject.optJSONObject("body");
                                FreeInfo freeInfo = FreeInfo.fromJson(bodyStr);
                                if (callback != null) {
                                    callback.onSuccess(freeInfo);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFail(msg);
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed reply only prints a stack trace; the callback is never
                            // told.
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        });
        
        try {
            LOG.I("GZGZ", "set_free " + URL.appendURLParam(URL.URL_FREE_SET) + "&" + Util.getUrledParamStr(body));
            // Any exception while building the URL or starting the request is logged, and the
            // callback is not called.
            httpChannel.get2(URL.appendURLParam(URL.URL_FREE_SET) + "&" + Util.getUrledParamStr(body));
        } catch (Exception e) {
            LOG.E("FreeFetcher", "requestSetFree exception" + (e == null ? "" : e.getMessage()));
        }
    }
    
    /**
     * Works like requestSetFree but sends no status param. It logs the raw reply before parsing,
     * and on a non-zero code it calls the parameterless onLoadFail.
     */
    void requestGetFree(final FreeRequester.GetFreeCallback callback) {
        HttpChannel httpChannel = new HttpChannel();
        Map<String, String> body = new HashMap<>();
        body.put("usr", Account.getInstance().getUserName());
        BaseAccountLogin.signParams(body);
        
        httpChannel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int curStatus, Object param) {
                switch (curStatus) {
                    case 0: { // 网络错误
                        APP.showToast(APP.getString(R.string.pay_result_fail_net_error));
                        if (param instanceof String) {
                            String error = (String) param;
                            LOG.E("http error", error);
                        }
                    }
                    break;
                    
                    case 5: { // 请求完成
                        String json = (String) param;
                        // Logs the raw JSON before parsing, so a malformed reply can still be seen
                        // in the log.
                        LOG.I("GZGZ", "get_free --> " + json);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                JSONObject bodyStr = jsonObject.optJSONObject("body");
                                FreeInfo freeInfo = FreeInfo.fromJson(bodyStr);
                                if (callback != null) {
                                    callback.onLoadSuccess(freeInfo);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onLoadFail();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        });
        
        try {
            LOG.I("GZGZ", "get_free " + URL.appendURLParam(URL.URL_FREE_GET) + "&" + Util.getUrledParamStr(body));
            httpChannel.get2(URL.appendURLParam(URL.URL_FREE_GET) + "&" + Util.getUrledParamStr(body));
        } catch (Exception e) {
            LOG.E("FreeFetcher", "requestGetFree exception" + (e == null ? "" : e.getMessage()));
        }
    }
    
}
