package com.torbedor.iReader.Platform.msg.channel;

/** Told what the message channel's server answered. */
public interface MsgListener {
    /** A task's data: its type, the next interval (s), its flag, version and data. */
    void handleMessage(int type, String intervalSec, String flag, String version, String data);

    /** A check response: its type and code, the reject rate, the next interval (s) and data. */
    void handleEvent(int type, int code, String rejectRate, String intervalSec, String data);
}
