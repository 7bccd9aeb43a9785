/*
 * A singleton that the app calls to report the push device id, to ask NocketService to apply the
 * switch, and to register the broadcast receiver that follows account, switch and connectivity
 * changes. The hub gets its config provider and listener once, the first time hub() is used, and
 * later calls reuse that setup. Registering also decides whether SocketThreadManager starts the
 * socket or drops it.
 */
package com.torbedor.nocket.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.torbedor.nocket.receive.NocketReceiver;
import com.torbedor.nocket.service.NocketService;

import push.nocket.MockNocketListener;
import push.nocket.NocketEnvironmentImpl;

/**
 * The app's side of the own push connection: wires NocketHub to the app, registers the receiver
 * and starts or stops the socket threads by the nocket switch.
 */
public class NocketPushAgent {

    private static final int PLATFORM_NOCKET = 11;
    private static final NocketPushAgent INSTANCE = new NocketPushAgent();

    private boolean hubReady;

    public static NocketPushAgent getInstance() {
        return INSTANCE;
    }

    public String getAid() {
        return SocketClient.appId;
    }

    /**
     * A new device id from the push server is bound to the user, as the other push channels do.
     */
    public void setCid(String cid) {
        NocketHub hub = NocketHub.getInstance();
        // Uses the hub directly, without the one-time setup that hub() performs.
        hub.reportEvent(getAid(), cid, PLATFORM_NOCKET, hub.getAppId());
    }

    /**
     * Asks the push service to apply the current nocket switch.
     */
    public void startPush() {
        Context context = hub().getContext();
        Intent intent = new Intent(context, NocketService.class);
        intent.putExtra(NocketService.extraDoCommand, NocketService.commandSwitch);
        context.startService(intent);
    }

    /**
     * Synchronized so that the provider and listener are installed only once, even when two
     * threads arrive together.
     */
    private synchronized NocketHub hub() {
        NocketHub hub = NocketHub.getInstance();
        if (!hubReady) {
            hub.setConfigProvider(new NocketEnvironmentImpl());
            hub.setListener(new MockNocketListener());
            hubReady = true;
        }
        return hub;
    }

    public synchronized void registerReceiver2(BroadcastReceiver receiver) {
        NocketHub hub = hub();
        Context context = hub.getContext();
        try {
            // Unregistering first keeps a repeated call from registering the same receiver twice;
            // Android throws when the receiver was not registered, and that is ignored.
            context.unregisterReceiver(receiver);
        } catch (Throwable e) {
            // not registered yet
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(NocketReceiver.actionChangeAccount);
        filter.addAction(NocketReceiver.actionChangeSwitch);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
        NetworkHelper.getInstance().init();
        // When isDebug is true the threads start; otherwise stop(false) drops the connection but
        // keeps the threads for a later start.
        if (hub.isDebug()) {
            SocketThreadManager.getInstance().start();
        } else {
            SocketThreadManager.getInstance().stop(false);
        }
    }
}
