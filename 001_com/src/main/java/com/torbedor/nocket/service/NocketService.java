package com.torbedor.nocket.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.torbedor.nocket.core.NocketHub;
import com.torbedor.nocket.core.NocketPushAgent;
import com.torbedor.nocket.core.SocketClient;
import com.torbedor.nocket.core.SocketThreadManager;
import com.torbedor.nocket.keepalive.KeepAliveManager;
import com.torbedor.nocket.keepalive.KeepAliveService;
import com.torbedor.nocket.receive.NocketReceiver;

import app.util.AppLog;

/**
 * Runs the push connection. Each start's do_command extra picks start, stop, switch or account
 * change.
 */
public class NocketService extends Service {

    public static final String extraDoCommand = "do_command";
    public static final String extraUsername = "username";
    public static final String extraNocketSwitch = "nocket_switch";
    public static final int commandSwitch = 1;
    public static final int commandStart = 2;
    public static final int commandStop = 3;
    public static final int commandChangeAccount = 4;
    NocketReceiver receiver;
    Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is bound to the thread running onCreate. shutdown later posts the process
        // kill to it.
        if (handler == null) {
            handler = new Handler();
        }

        if (receiver == null) {
            receiver = new NocketReceiver();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.info("NocketService doCommand startId:" + startId + " " +
                "intent:" + intent + " requestCode:" + (intent != null ? intent.getIntExtra
                (extraDoCommand, -1):-1) + " myPid:"+android.os.Process.myPid()+" getName:"+ Thread.currentThread().getName()+" id:"+Thread.currentThread().getId());
        // A null intent comes from a sticky restart, so only the receiver is registered again.
        if (intent == null) {
            NocketPushAgent.getInstance().registerReceiver2(receiver);
        } else {
            AppLog.info("DO_COMMAND:" + intent.getIntExtra(extraDoCommand, commandSwitch));
            // Without a do_command extra the command falls back to commandSwitch.
            switch (intent.getIntExtra(extraDoCommand, commandSwitch)) {
                case commandStart://开启心跳
                    // Existing socket threads are stopped with false before the receiver is
                    // registered again.
                    SocketThreadManager.getInstance().stop(false);
                    NocketPushAgent.getInstance().registerReceiver2(receiver);
                    break;
                case commandStop://关闭心跳
                    shutdown();
                    break;
                case commandChangeAccount:
                    NocketHub.getInstance().deviceId = intent.getStringExtra(extraUsername);
                    // The new device id is stored first. Stopping reading on the write thread then
                    // makes the next connection use it.
                    if (SocketThreadManager.getInstance().getWriteThread() != null) {
                        SocketThreadManager.getInstance().getWriteThread().stopReading();
                    }
                    break;
                case commandSwitch:
                default:
                    NocketHub.getInstance().debugMode = intent.getBooleanExtra(extraNocketSwitch, NocketHub.getInstance().isDebug());
                    NocketPushAgent.getInstance().registerReceiver2(receiver);
                    break;
            }
        }


        return START_STICKY;
    }

    /**
     * Order matters: socket, threads and keep-alive stop before the receiver is removed and the
     * services stop.
     */
    private void shutdown() {
        SocketClient.getInstance().closeSocket();
        SocketThreadManager.getInstance().stop(true);
        KeepAliveManager.getInstance().stop();
        try {
            // Unregistering a receiver that was never registered throws, and the exception is
            // ignored here.
            NocketHub.getInstance().getContext().unregisterReceiver(receiver);
        } catch (Throwable e) {

        }
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                stopService(new Intent(this, KeepAliveService.class));
            }

        }catch (Throwable e){
            e.printStackTrace();
        }
        stopSelf();
        // Posted rather than run directly, so the kill happens after onStartCommand has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }
}
