/*
 * Loads message groups, and the paged messages inside one group, with GET requests, turning each
 * response into a ResultBean of MsgBody through MessageParser. Parse failures, including a nonzero
 * code, reach callback.onError with the thrown exception. Any network error is replaced by a new
 * NetworkErrorException, so the original cause is not passed on. The callback is used without a
 * null check, so callers must supply one.
 */
package com.torbedor.iReader.message.data;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：消息分组数据请求
 */
public class MessageGroupRepository {

    public void fetchGroups(String moduleType, final ResponseCallback<ResultBean<MsgBody>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", moduleType);

        MessageHttpRequest request = new MessageHttpRequest(MessageHttpRequest.PATH_GROUPS, params);
        request.getRequest(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    ResultBean<MsgBody> bean = MessageParser.parseGroupList(response);
                    callback.onSuccess(bean);
                } catch (Exception e) {
                    // Only fetchGroups logs parse failures; fetchGroupMessages forwards them
                    // without logging.
                    LOG.e(e);
                    callback.onError(e);
                }

            }

            @Override
            public void onError(Exception e) {
                callback.onError(new NetworkErrorException());
            }
        });
    }

    /**
     * 获取分组内消息
     */
    public void fetchGroupMessages(String moduleType, String groupType, String lastId, final ResponseCallback<ResultBean<MsgBody>> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", moduleType);
        params.put("groupType", groupType);
        // lastId is the paging cursor taken from the previous page's MsgBody.getLastId; each
        // request asks for PAGE_SIZE items.
        params.put("lastId", lastId);
        params.put("size", MessageHttpRequest.PAGE_SIZE);

        MessageHttpRequest request = new MessageHttpRequest(MessageHttpRequest.PATH_LIST_BY_GROUP, params);
        request.getRequest(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    ResultBean<MsgBody> bean = MessageParser.parseMessageList(response);
                    callback.onSuccess(bean);
                } catch (Exception e) {
                    callback.onError(e);
                }

            }

            @Override
            public void onError(Exception e) {
                callback.onError(new NetworkErrorException());
            }
        });
    }
}
