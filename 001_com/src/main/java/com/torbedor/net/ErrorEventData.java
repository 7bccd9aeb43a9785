/*
 * Plain holder with no logic; its fields are set by whoever raises event 11.
 */
package com.torbedor.net;

/** A failed response's status code and body, sent with event 11. */
public class ErrorEventData {
    public int statusCode;
    public String data;
}
