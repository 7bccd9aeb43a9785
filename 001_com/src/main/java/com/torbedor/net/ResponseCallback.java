/*
 * Each default method forwards to the next, from onEvent to onHttpEvent to onResponse to onResult,
 * and onResult does nothing. An implementation that overrides onResponse therefore receives events
 * raised through onEvent, and one that overrides nothing drops them.
 */
package com.torbedor.net;

/**
 * Receives the events of a ChannelHttpRequest (event id and payload, as HttpEventListener's).
 * Callers implement it under one of four names; each name hands on to the next, so the event reaches
 * whichever one an implementation overrides.
 */
public interface ResponseCallback {
    default void onEvent(int eventId, Object message) {
        onHttpEvent(eventId, message);
    }

    default void onHttpEvent(int eventId, Object message) {
        onResponse(eventId, message);
    }

    default void onResponse(int eventId, Object message) {
        onResult(eventId, message);
    }

    default void onResult(int eventId, Object message) {
    }
}
