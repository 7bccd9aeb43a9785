/*
 * HTTP channel that reads responses as a JSON envelope with "code", "msg" and "body", turns the
 * body into T through the subclass's parseResponse, and reports results to a JsonCallback on the
 * main thread. The constructor installs its own HttpChannelListener on the superclass. That
 * listener decodes event 5 responses, maps event 0 to an error and forwards every other event
 * unchanged. Parsing and the callback's transform run on whatever thread delivers the HTTP event;
 * only onSuccess, onError and onHttpEvent are posted to the main looper.
 */
package com.torbedor.iReader.idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpJsonChannel<T> extends HttpChannel {

    private static final String TAG = "HttpJsonChannel";

    /**
     * Bound to the main looper so every callback reaches the listener on the UI thread.
     */
    private Handler handler;
    /**
     * Set through an overload of setListener taking a JsonCallback; the superclass listener stays
     * the one installed in the constructor.
     */
    private JsonCallback<T> listener2;

    public HttpJsonChannel() {
        handler = new Handler(Looper.getMainLooper());

        super.setListener(new HttpChannelListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask httpRequestTask, int event, Object object) {
                // With no callback set, every event is dropped, including errors.
                if (listener2 == null) {
                    return;
                }
                if (5 == event && object instanceof String) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) object);
                        final int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("msg");
                        // E.g. {"code":0,"msg":"ok","body":"{...}"} reaches onSuccess, while
                        // {"code":3,"msg":"x"} calls onError(3, "x"). A missing "code" or "msg"
                        // throws JSONException and becomes -9999, even for a successful request.
                        if(code == 0) {
                            // "body" is required only when code is 0. parseResponse converts it into
                            // T, and its JSONException also becomes -9999.
                            String body = jsonObject.getString("body");
                            ResponseWrapper<T> results = new ResponseWrapper<T>();
                            results.code = code;
                            results.message = message;
                            results.body = parseResponse(body);
                            ResponseWrapper<T> wrapper = convertResult(results);
                            dispatchSuccess(wrapper);
                        } else {
                            dispatchError(code,message);
                        }
                    } catch (JSONException e) {
                        dispatchError(-9999,"invalid json" + e.getMessage());
                    }
                } else if (0 == event) {
                    // Event 0 is reported as onError with code 0; event 5 with a non-string
                    // payload falls through to the generic event branch below.
                    dispatchError(event, "EVENT_ON_ERROR");
                } else {
                    dispatchEvent(httpRequestTask, event, object);
                }
            }
        });
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setListener(JsonCallback<T> listener) {
        this.listener2 = listener;
    }

    @Override
    public void get2(final String currUrl2) {
        // A null or empty URL is ignored silently: no request is made and the callback hears
        // nothing.
        if(TextUtils.isEmpty(currUrl2)){
            return;
        }
        super.get2(currUrl2);
    }

    @Override
    public void postBytes(final String url, final byte[] bb) {
        if(TextUtils.isEmpty(url)){
            return;
        }
        super.postBytes(url, bb);
    }

    private ResponseWrapper<T> convertResult(ResponseWrapper<T> data) {

        // Returns whatever transform returns, so a callback may replace or alter the wrapper
        // before it reaches onSuccess.
        return listener2 != null ? listener2.transform(data) : null;
    }

    private void dispatchSuccess(final ResponseWrapper<T> data) {
        if (listener2 == null) {
            return;
        }
        handler.post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                listener2.onSuccess(data);
            }
        });
    }


    private void dispatchError(final int code, final String message) {
        if (listener2 == null) {
            return;
        }
        handler.post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                listener2.onError(code, message);
            }
        });
    }

    private void dispatchEvent(final HttpRequestTask task, final int event, final Object object) {
        if (listener2 == null) {
            return;
        }
        this.handler.post(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                listener2.onHttpEvent(task, event, object);
            }
        });
    }

    /**
     * Receives the raw "body" string and runs on the thread delivering the HTTP event, not on the
     * main thread.
     */
    protected abstract T parseResponse(String body) throws JSONException;

}
