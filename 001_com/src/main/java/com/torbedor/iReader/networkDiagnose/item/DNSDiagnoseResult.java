/*
 * Holds an immutable result: both fields are final and set once in the constructor, and time is in
 * milliseconds.
 */
package com.torbedor.iReader.networkDiagnose.item;

/**
 * The address that a host name resolved to, and how long the lookup took (ms).
 */
public class DNSDiagnoseResult {

    private final long time;
    private final String address;

    public DNSDiagnoseResult(long time, String address) {
        this.time = time;
        this.address = address;
    }

    public long getTime() {
        return time;
    }

    public String getAddress() {
        return address;
    }
}
