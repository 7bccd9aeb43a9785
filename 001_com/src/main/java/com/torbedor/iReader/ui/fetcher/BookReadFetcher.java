/*
 * Loads the read data for a book chapter and hands the parsed VipBean to a BookReadCallback. fetch
 * sends the URL from buildUrl through HttpChannel.loadWithCache. The listener maps a JSON reply
 * with code 0 to onSuccess and the other handled outcomes to onFail; a null callback drops
 * results.
 */
package com.torbedor.iReader.ui.fetcher;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BookReadFetcher {

    public static final String READ_URL = URL.URL_BASE_PHP + "/zybk/api/book/read";
    private BookReadCallback callback;

    public BookReadFetcher(BookReadCallback callback) {
        this.callback = callback;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * A fresh channel and listener per call; the result is delivered only through callback.
     */
    public void fetch(String bookId, String chapterId) {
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
                            // A missing or non-numeric code reads as -1 and counts as a failure.
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                VipBean bean = parseResponse(responseText);
                                // onSuccess is called even when parseResponse returns null, so
                                // implementations must accept a null bean whenever code is 0 but
                                // mapping fails.
                                if (callback != null) {
                                    callback.onSuccess(bean);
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
                    // Event 0 reports failure; any event besides 5 and 0 produces no callback.
                    case 0:
                        if (callback != null) {
                            callback.onFail();
                        }
                        break;
                }
            }
        });
        channel.loadWithCache(buildUrl(bookId, chapterId), 2, 1);
    }

    private String buildUrl(String bookId, String chapterId) {
        StringBuilder sb = new StringBuilder(READ_URL);
        // A null or empty chapterId becomes an empty value: bookId "42" with chapterId null gives
        // READ_URL + "?bid=42&chapterId=" before URL.appendURLParam processes it.
        sb.append("?bid=").append(bookId).append("&chapterId=").append(TextUtils.isEmpty(chapterId) ? "" : chapterId);
        return URL.appendURLParam(sb.toString());
    }

    /**
     * Any Throwable during mapping is logged and turns into a null result.
     */
    private VipBean parseResponse(String responseText) {
        VipBean bean = null;
        try {
            bean = JsonUtil.fromJson(responseText, VipBean.class);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return bean;
    }

    public interface BookReadCallback {
        void onSuccess(VipBean bean);

        void onFail();
    }

}
