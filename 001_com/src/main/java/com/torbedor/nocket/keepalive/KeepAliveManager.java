/*
 * Singleton whose stop asks Android to stop KeepAliveService using the hub's context; if the hub
 * has no context yet, nothing happens.
 */
package com.torbedor.nocket.keepalive;

import android.content.Context;
import android.content.Intent;

import com.torbedor.nocket.core.NocketHub;

/**
 * Stops the keep-alive service of the push connection's process.
 */
public class KeepAliveManager {

    private static final KeepAliveManager INSTANCE = new KeepAliveManager();

    public static KeepAliveManager getInstance() {
        return INSTANCE;
    }

    public void stop() {
        Context context = NocketHub.getInstance().getContext();
        if (context != null) {
            context.stopService(new Intent(context, KeepAliveService.class));
        }
    }
}
