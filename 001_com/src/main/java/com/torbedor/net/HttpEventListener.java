/*
 * One callback method carries every event; the event number decides what type data must be cast
 * to.
 */
package com.torbedor.net;

/**
 * Receives a request's events: 0 an error message, 5 the body as a string, 6 the body as bytes,
 * 7/8 file progress (FileEventData), 9 a finished head request, 10 the response headers.
 */
public interface HttpEventListener {
    void onHttpEvent(HttpRequestTask task, int eventType, Object data);
}
