/*
 * A started service that refuses binding (onBind gives null) and answers every start with
 * START_STICKY, so the system recreates it after killing it until something stops it.
 */
package com.torbedor.nocket.keepalive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the push connection's process alive while it runs: the system restarts it after killing
 * it, until NocketService or the crash handler stops it.
 */
public class KeepAliveService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
