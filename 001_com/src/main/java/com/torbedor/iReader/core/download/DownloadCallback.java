/*
 * One untyped callback; the receiver casts obj according to the event type.
 */
package com.torbedor.iReader.core.download;

/**
 * Events of a transfer: 0 failed, 3 progress, 5 finished; obj carries the event's data.
 */
public interface DownloadCallback {
    void onEvent(int type, Object obj);
}
