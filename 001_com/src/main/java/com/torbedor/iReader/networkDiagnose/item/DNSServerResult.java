/*
 * Holds an immutable result: both fields are final and set once in the constructor, and time is in
 * milliseconds.
 */
package com.torbedor.iReader.networkDiagnose.item;

/**
 * The DNS server that the active network uses, and how long finding it took (ms).
 */
public class DNSServerResult {

    private final long time;
    private final String dnsServer;

    public DNSServerResult(long time, String dnsServer) {
        this.time = time;
        this.dnsServer = dnsServer;
    }

    public long getTime() {
        return time;
    }

    public String getDnsServer() {
        return dnsServer;
    }
}
