/*
 * Builds a signed request for one message-center path and sends it through HttpChannel, reporting
 * the outcome to a ResponseCallback. The constructor copies the caller's params and signs the
 * copy. postRequest sends the params URL-encoded as a UTF-8 body, while getRequest appends them to
 * the URL. Both methods map channel event 0 to onError with a NetworkErrorException and event 5 to
 * onSuccess with the response string; other events are not forwarded. Both return 0 regardless of
 * outcome.
 */
package com.torbedor.iReader.message.data;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述：消息中心网络请求
 */
public class MessageHttpRequest {
    /** 初始化接口 path */
    public static final String PATH_INIT = "/zybk/api/message/init";
    /** 批量删除 */
    public static final String PATH_DELETE = "/zybk/api/message/delete";
    /** 设置已读 */
    public static final String PATH_SET_READ = "/zybk/api/message/setRead";
    /** 全部已读 */
    public static final String PATH_SET_READ_ALL = "/zybk/api/message/setReadAll";
    /** 查询是否有未读 */
    public static final String PATH_HAS_NEW = "/zybk/api/message/hasNew";
    /** 分组查询 */
    public static final String PATH_LIST_BY_GROUP = "/zybk/api/message/listByGroup";

    /**
     * Group list path, requested by MessageGroupRepository.fetchGroups.
     */
    public static final String PATH_GROUPS = "/zybk/api/message/groups";

    public static final String QUERY_DEL_BATCH = "?ca=ClientApi_Message.DelBatch";

    public static final String QUERY_DEL_ALL = "?ca=ClientApi_Message.DelAll";

    /**
     * 每页请求数量
     */
    public static final String PAGE_SIZE = "20";

    private String path;
    private Map<String, String> params;

    public MessageHttpRequest(String path, Map<String, String> mapParams) {
        // A fresh map is filled so signParams works on this request's own copy; a null mapParams
        // leaves the map holding only what signing adds.
        params = new HashMap<>();
        this.path = path;
        if (mapParams != null) {
            params.putAll(mapParams);
        }
        // Signing runs after all caller params are copied in, so it sees the full parameter set.
        BaseAccountLogin.signParams(params);
    }

    public int postRequest(final ResponseCallback<String> callback) {
        String UrlEncodeStr = Util.getUrledParamStr(params);
        HttpChannel channel = new HttpChannel();
        try {
            channel.setListener(new HttpChannelListener() {
                @Override
                public void onHttpEvent(HttpRequestTask task, int what, Object msg) {
                    // 0：网络错误，5：请求成功
                    switch (what) {
                        case 0:
                            callback.onError(new NetworkErrorException());
                            break;
                        case 5:
                            String response = (String) msg;
                            callback.onSuccess(response);
                            break;
                    }
                }
            });
            // The params travel in the body, not the URL; the URL carries only the base address,
            // the path and whatever appendURLParamNoSign adds.
            channel.postBytes(URL.appendURLParamNoSign(URL.URL_BASE_PHP + path), UrlEncodeStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            // Reported through the same callback, so the caller still gets onError when the body
            // cannot be encoded.
            callback.onError(e);
        }
        return 0;
    }

    public int getRequest(final ResponseCallback<String> callback) {
        String UrlEncodeStr = Util.getUrledParamStr(params);
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpChannelListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int what, Object msg) {
                // 0：网络错误，5：请求成功
                switch (what) {
                    case 0:
                        callback.onError(new NetworkErrorException());
                        break;
                    case 5:
                        String response = (String) msg;
                        callback.onSuccess(response);
                        break;
                }
            }
        });

        // The encoded params are joined with '&', so they follow whatever query string
        // appendURLParamNoSign produces.
        channel.get(URL.appendURLParamNoSign(URL.URL_BASE_PHP + path) + "&" + UrlEncodeStr);
        return 0;
    }
}
