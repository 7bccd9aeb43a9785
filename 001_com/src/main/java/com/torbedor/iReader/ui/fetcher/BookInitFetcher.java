/*
 * Requests a book's init data from the server for the signed-in account and reports the outcome
 * through a BookInitCallback. fetch builds a signed GET URL with buildUrl, sends it on a new
 * HttpChannel, and the anonymous listener parses the reply. A JSON body with code 0 that maps onto
 * a VipTipsInfo reaches onSuccess, and every other handled outcome reaches onFail. The callback is
 * fixed at construction and may be null, in which case results are dropped.
 */
package com.torbedor.iReader.ui.fetcher;

import android.support.v4.util.ArrayMap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import vip.VipTipsInfo;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookInitFetcher {

    /**
     * Ends with '?', so buildUrl appends the parameter string directly after it.
     */
    public static final String INIT_URL = URL.URL_BASE_PHP + "/zybk/api/book/init?";
    /**
     * Sent as the resType parameter on every request from this class.
     */
    public static final int RES_TYPE = 1;
    private BookInitCallback callback;

    public BookInitFetcher(BookInitCallback callback) {
        this.callback = callback;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Each call creates its own HttpChannel and listener, so separate fetches share no request
     * state; the result arrives only through callback, never as a return value.
     */
    public void fetch(String bookId) {
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object obj) {
                switch (event) {
                    case 5:
                        // 接收http 请求返回数据时回调，
                        String responseText = (String) obj;
                        try {
                            JSONObject jsonObject = new JSONObject(responseText);
                            // optInt falls back to -1 when code is missing or not numeric, so such
                            // replies go to onFail instead of throwing.
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                // The full text is parsed a second time into the bean;
                                // parseResponse yields null on any mapping error, and a null bean
                                // is reported as a failure, not as a success.
                                VipTipsInfo bean = parseResponse(responseText);
                                if (callback != null && bean != null) {
                                    callback.onSuccess(bean);
                                } else if (callback != null) {
                                    callback.onFail();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFail();
                                }
                            }
                        } catch (JSONException e) {
                            LOG.e(e);
                            if (callback != null) {
                                callback.onFail();
                            }
                        }
                        break;
                    // Event 0 is reported as a failure; events other than 5 and 0 fall through
                    // with no callback.
                    case 0:
                        if (callback != null) {
                            callback.onFail();
                        }
                        break;
                }
            }
        });
        channel.get2(buildUrl(bookId, RES_TYPE));
    }

    private String buildUrl(String bookId, int resType) {
        // Puts usr, bookId and resType into the map, and only then calls signParams, so anything
        // it derives from the map covers all three. The signed map is turned into a string,
        // appended after the '?' of INIT_URL, and passed through URL.appendURLParam.
        Map params = new ArrayMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("bookId", bookId);
        params.put("resType", String.valueOf(resType));
        BaseAccountLogin.signParams(params);
        String url = INIT_URL + Util.getUrledParamStr(params, "");
        url = URL.appendURLParam(url);
        return url;
    }

    /**
     * Catches Throwable, not only JSON errors, so any mapping failure becomes null instead of
     * escaping the listener.
     */
    private VipTipsInfo parseResponse(String responseText) {
        VipTipsInfo bean = null;
        try {
            bean = JsonUtil.fromJson(responseText, VipTipsInfo.class);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return bean;
    }

    public interface BookInitCallback {
        void onSuccess(VipTipsInfo bean);

        void onFail();
    }

}
