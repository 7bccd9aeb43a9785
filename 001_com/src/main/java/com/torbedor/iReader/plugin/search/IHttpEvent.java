/*
 * Success carries the result; an error carries a code and a message.
 */
package com.torbedor.iReader.plugin.search;

/**
 * Result of a plugin's HTTP request, told on the UI thread.
 */
public interface IHttpEvent {
    void onHttpEventSuccess(Object result);

    void onHttpEventError(int code, String msg);
}
