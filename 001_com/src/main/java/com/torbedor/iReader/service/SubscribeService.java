/*
 * A started service that answers each start request by logging its action and stopping, and that
 * offers no binding.
 */
package com.torbedor.iReader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torbedor.iReader.tools.LOG;

/**
 * The service that plug-ins start through PluginRely.startService(SERVICE_FLAG_SUBSCRIBE, ...)
 * with their own action and extras. Stand-in: the subscription plug-in that gives these actions
 * their meaning is not in this project, so each request is logged and the service stops itself.
 */
public class SubscribeService extends Service {

    private static final String TAG = "SubscribeService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is logged as null instead of failing.
        LOG.D(TAG, "no subscription plug-in for " + (intent == null ? null : intent.getAction()));
        // Stopping with this startId ends the service only if no later start request has arrived
        // in the meantime.
        stopSelf(startId);
        // Not sticky, so the system does not restart the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
