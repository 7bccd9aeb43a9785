/*
 * Bridges the task-taking callback to a two-argument one: the default method drops the task and
 * forwards the event number and data unchanged.
 */
package com.torbedor.net;

/**
 * The listener handed to HttpChannel's constructor; the same events as HttpEventListener, without
 * the task: its callers implement onHttpEvent(eventType, data).
 */
public interface OnHttpEventListener extends HttpEventListener {
    void onHttpEvent(int eventType, Object data);

    @Override
    default void onHttpEvent(HttpRequestTask task, int eventType, Object data) {
        onHttpEvent(eventType, data);
    }
}
