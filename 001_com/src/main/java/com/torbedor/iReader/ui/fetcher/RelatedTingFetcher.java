/*
 * Looks up the audio book linked to a text book and hands it to a RelatedCallback. One shared
 * instance keeps the current HttpChannel and the time of each book's last successful network
 * reply. fetchRelated cancels the previous channel, picks a cache mode from that time, signs the
 * request and starts the load. A valid cached reply is delivered directly by the cache validator,
 * while network replies are posted to the main thread through mainHandler.
 */
package com.torbedor.iReader.ui.fetcher;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheAvailabilityListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取书籍关联的听书信息
 */
public class RelatedTingFetcher {

    private static RelatedTingFetcher instance;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static RelatedTingFetcher getInstance() {
        if (instance == null) {
            instance = new RelatedTingFetcher();
        }
        return instance;
    }

    /**
     * Posts network-reply callbacks onto the main looper's thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private RelatedTingFetcher() {
    }

    private HttpChannel channel;
    private HttpChannel backupChannel;


    /**
     * Maps a book id to the wall-clock time of its last network reply that gave a non-null bean.
     * It is created on the first fetchRelated call, before any channel starts, so the listener's
     * put never finds it null.
     */
    private ArrayMap<String, Long> lastRequestTimes;

    private static final String RELATED_URL = URL.URL_BASE_PHP + "/zybk/api/book/relateting";

    public void fetchRelated(final String bookId, final RelatedCallback callback) {
        // Empty ids and the id "0" return at once, without any callback.
        if (TextUtils.isEmpty(bookId) || "0".equals(bookId)) return;
        // The previous request's channel is cancelled before the field is replaced by a new one.
        if (channel != null) {
            channel.cancel();
        }

        // CACHE_ELSE_NET is used only when this book had a successful network reply less than 30
        // minutes ago; e.g. a success 10 minutes ago gives 600000 < 1800000, so CACHE_ELSE_NET. A
        // success 45 minutes ago, an unknown book or the very first call keep CACHE_THEN_NET.
        int cacheMode = HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType();
        if (lastRequestTimes == null) {
            lastRequestTimes = new ArrayMap<>();
            cacheMode = HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType();
        } else {
            if (lastRequestTimes.containsKey(bookId)) {
                long lastTime = lastRequestTimes.get(bookId);
                if (System.currentTimeMillis() - lastTime < 30 * 60 * 1000) {
                    cacheMode = HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType();
                }
            } else {
                cacheMode = HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType();
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("act", "ting");
        params.put("usr", Account.getInstance().getUserName());
        // The current time is sent as timestamp and signed by signParams along with act and usr.
        long timestamp = System.currentTimeMillis();
        params.put("timestamp", "" + timestamp);
        BaseAccountLogin.signParams(params);
        String encodedParam = Util.getUrledParamStr(params, "usr");

        // bookId comes first in the query, followed by the encoded signed parameters, and the
        // whole URL then passes through URL.appendURLParam.
        final String requestUrl =  URL.appendURLParam(RELATED_URL + "?bookId=" + bookId+"&"+encodedParam);

        channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask request, int eventType, Object data) {

                // With no callback the listener does nothing, not even record the request time.
                if (callback == null) return;
                switch (eventType) {
                    case 0:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure();
                            }
                        });
                        break;
                    case 5:
                        String response = (String) data;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                // Only the body field is mapped to AudioBookBean; a null bean
                                // after code 0 triggers neither callback.
                                final AudioBookBean bean = JSON.parseObject(jsonObject.optString("body"), AudioBookBean.class);
                                if (bean != null) {
                                    // The time is recorded before posting, so a repeat request for
                                    // this book within 30 minutes uses CACHE_ELSE_NET.
                                    lastRequestTimes.put(bookId, System.currentTimeMillis());
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess(bean);
                                        }
                                    });
                                }
                            }else{
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure();
                                }
                            });
                        }
                        break;
                }
            }
        });
        // Accepts cached text only for code 0 with a bean whose bookId parses to a positive int
        // and whose bookName is not blank; e.g. bookId "0" or "abc" returns false. On acceptance
        // it calls onSuccess directly on the validator's thread, not through mainHandler, and
        // records no request time.
        channel.setCacheValidator(new CacheAvailabilityListener() {
            @Override
            public boolean isCacheAvailable(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.optInt("code", -1);
                    if (code == 0) {
                        AudioBookBean bean = JSON.parseObject(jsonObject.optString("body"), AudioBookBean.class);
                        if (bean != null && !TextUtils.isEmpty(bean.bookId) && Integer.valueOf(bean.bookId) > 0 && !StringUtil.isBlank(bean.bookName)) {
                            if (callback != null) {
                                callback.onSuccess(bean);
                            }
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    return false;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        });
        channel.loadWithCache(requestUrl, cacheMode, 1);

    }


    public interface RelatedCallback {
        void onSuccess(AudioBookBean audioBookBean);

        void onFailure();
    }
}
