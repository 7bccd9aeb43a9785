/*
 * Holds one request's figures as public fields that update overwrites together; the values stay as
 * the last update left them until the next one.
 */
package com.torbedor.net;

/**
 * What a channel that records its stats (HttpChannel.setRecordStats) learnt of its last request, for a
 * network diagnosis report: the protocol, the phases' times in milliseconds as the client's event
 * listener measured them into the request's RequestInfo, the failure, whether a pooled socket was
 * used, and the address connected to.
 */
public class ChannelStats {
    public String protocol;
    public long connectLatency;
    public long tlsLatency;
    public long requestLatency;
    public long responseLatency;
    public long totalLatency;
    public String errName;
    public String errDetail;
    public boolean socketReused;
    public String remoteIp;

    /** Takes the request's figures as they stand (HttpUtils' event listener keeps them in these RequestInfo fields). */
    void update(RequestInfo info) {
        // A null info leaves every field as the previous update set it, so an earlier request's
        // stats remain.
        if (info == null) {
            return;
        }
        // Every value is copied unchanged, with no conversion, so each field carries whatever unit
        // its RequestInfo source holds.
        protocol = info.errorType;
        connectLatency = info.sentAt;
        tlsLatency = info.receivedAt;
        requestLatency = info.finishedAt;
        responseLatency = info.elapsedNanos;
        totalLatency = info.createdAt;
        errName = info.errorName;
        errDetail = info.errorDetail;
        socketReused = info.enabled;
        remoteIp = info.sourceType;
    }
}
