/*
 * Sends message-center requests through MessageHttpRequest and checks the response code with
 * MessageParser.parseResult before reporting success. sendWithParams posts the given params and
 * hands back the parsed ResultBean; send issues a GET with no caller params and hands back the raw
 * response text. Any parse failure, nonzero code or network error ends in onActionFailed. With a
 * null callback the request is still sent, but its outcome is dropped.
 */
package com.torbedor.iReader.message.data;

import com.torbedor.iReader.tools.LOG;

import java.util.Map;

/**
 * 描述：消息中心消息API
 */
public class MessageApi {

    /**
     * POST 请求，校验返回码后回调结果
     */
    public void sendWithParams(String path, Map<String, String> params, ActionCallback<Object> callback) {

        MessageHttpRequest httpRequest = new MessageHttpRequest(path, params);

        httpRequest.postRequest(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (callback != null) {
                    try {
                        ResultBean<Object> resultBean = MessageParser.parseResult(response);
                        callback.onActionSuccess(resultBean);
                    } catch (Exception e) {
                        LOG.e(e);
                        callback.onActionFailed(e);
                    }
                }

            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onActionFailed(e);
                }
            }
        });
    }

    public void send(String path, ActionCallback<String> callback){

        MessageHttpRequest httpRequest = new MessageHttpRequest(path, null);

        httpRequest.getRequest(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {

                if (callback != null) {
                    try {
                        // Called only so that invalid JSON or a nonzero code throws; its result is
                        // discarded and the raw response is passed on instead.
                        MessageParser.parseResult(response);
                        callback.onActionSuccess(response);
                    } catch (Exception e) {
                        LOG.e(e);
                        callback.onActionFailed(e.toString());
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onActionFailed(e.toString());
                }
            }
        });
    }

}
