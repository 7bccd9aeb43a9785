/*
 * Plain holder for a local time, the last sync time and a sync status code.
 */
package com.torbedor.iReader.cloud3.vo;

import com.android.internal.util.Predicate;

public class SyncTimestamps {
    public long localTime;
    public long lastSyncTime;
    public int syncStatus;

    public SyncTimestamps() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
}
