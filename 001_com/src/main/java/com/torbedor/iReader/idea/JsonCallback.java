/*
 * Generic over the response body T; onError gets a numeric code and a message, and onHttpEvent
 * passes on the request task with an event number and a payload.
 */
package com.torbedor.iReader.idea;

import com.torbedor.net.HttpRequestTask;

/**
 * Hears the result of an HttpJsonChannel: transform runs on the network thread before the
 * result is posted, the others run on the main thread.
 */
public interface JsonCallback<T> {
    ResponseWrapper<T> transform(ResponseWrapper<T> data);

    void onSuccess(ResponseWrapper<T> data);

    void onError(int code, String message);

    void onHttpEvent(HttpRequestTask task, int event, Object object);
}
