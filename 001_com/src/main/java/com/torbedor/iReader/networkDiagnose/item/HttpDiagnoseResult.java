/*
 * Holds an immutable result: both fields are final and set once in the constructor, and time is in
 * milliseconds.
 */
package com.torbedor.iReader.networkDiagnose.item;

/**
 * The body that a probe URL answered with, and how long the request took (ms).
 */
public class HttpDiagnoseResult {

    private final long time;
    private final String response;

    public HttpDiagnoseResult(long time, String response) {
        this.time = time;
        this.response = response;
    }

    public long getTime() {
        return time;
    }

    public String getResponse() {
        return response;
    }
}
