/*
 * Requests pop-up info for one book from the InnerBefore endpoint and reports the outcome through
 * InnerBeforeCallback. Each fetch creates a new HttpChannel and attaches a listener that checks
 * the reply's code. On success the listener parses the whole reply into vip.VipPopInfo through
 * JsonUtil. The fetch then starts a cached load.
 */
package com.torbedor.iReader.ui.fetcher;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InnerBeforeFetcher {
    public static final String INNER_BEFORE_URL = URL.URL_BASE_PHP + "/zytc/public/index.php?ca=Api.InnerBefore";
    /**
     * Optional; every callback call is guarded by a null check.
     */
    private InnerBeforeCallback relatedFetcher;

    public InnerBeforeFetcher(InnerBeforeCallback relatedFetcher) {
        this.relatedFetcher = relatedFetcher;
    }

    public void fetch(String bookId) {
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask request, int eventType, Object data) {
                // Event 0 is a failure and event 5 carries the reply text; other events are
                // ignored.
                switch (eventType) {
                    case 0:
                        if (relatedFetcher != null){
                            relatedFetcher.onFailure();
                        }
                        break;
                    case 5:
                        String response = (String) data;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing code defaults to -1 and so counts as failure.
                            int code = jsonObject.optInt("code", -1);
                            if (code == 0) {
                                // popInfo may be null when JsonUtil fails; onSuccess still runs
                                // then, because code 0 alone decides success.
                                vip.VipPopInfo popInfo = parseResponse(response);
                                if (relatedFetcher!= null){
                                    relatedFetcher.onSuccess(popInfo);
                                }
                            }else{
                                if (relatedFetcher != null){
                                    relatedFetcher.onFailure();
                                }
                            }
                        } catch (JSONException e) {
                            LOG.e(e);
                            if (relatedFetcher != null){
                                relatedFetcher.onFailure();
                            }
                        }
                        break;
                }
            }
        });
        channel.loadWithCache(buildUrl(bookId), 2, 1);
    }

    /**
     * Catches any Throwable, logs it and returns null.
     */
    private vip.VipPopInfo parseResponse(String response) {
        try {
            return JsonUtil.fromJson(response, vip.VipPopInfo.class);
        } catch (Throwable throwable) {
            LOG.e(throwable);
        }
        return null;
    }

    /**
     * e.g. bookId 123 gives INNER_BEFORE_URL followed by &bid=123, and the result then passes
     * through URL.appendURLParam. bookId is appended as given, without encoding.
     */
    private String buildUrl(String bookId) {
        return  URL.appendURLParam(new StringBuilder(INNER_BEFORE_URL).append("&bid=").append(bookId).toString());
    }

    public interface InnerBeforeCallback {
        void onSuccess(vip.VipPopInfo popInfo);

        void onFailure();
    }
}
