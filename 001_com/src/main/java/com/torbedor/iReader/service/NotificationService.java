/*
 * Background service that collects notice requests over local broadcasts and runs the notice logic
 * later. Add, remove and clear broadcasts go straight to the NotificationQueue singleton, keyed by
 * an integer "Action". A start broadcast posts a delayed handler message, and handling it calls
 * executeNotice on the NoticeManager. onCreate registers the receiver, builds the manager and
 * starts the first fetch.
 */
package com.torbedor.iReader.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;

import java.util.Random;

public class NotificationService extends Service {
    public static final String ACTION_NOTIFY_START = "action_notify_start";
    final private int notifyWhat = 1;
    private NoticeManager helper;
    /**
     * The handler is created with the thread that constructs the service, so handleMessage and
     * executeNotice run on that thread.
     */
    private Handler handler = new Handler() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // If the helper was not created yet when a message arrives, it is built here
                // before use.
                case notifyWhat:
                    if (helper == null)
                        initNotificationHelper();
                    helper.executeNotice();
                    break;
            }
        }
    };
    private NotificationReceiver receiver;

    public NotificationService() {
        // never runs; only references Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new NotificationReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, the receiver is registered as not exported, so only broadcasts from
            // this app reach it; older releases use the plain registration.
            registerReceiver(receiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, createIntentFilter());
        }
        initNotificationHelper();
        // startNextFetch relies on the helper built on the line before.
        helper.startNextFetch();
    }

    private void initNotificationHelper() {
        // Installs the crash handler and initialises Device before the NoticeManager, which
        // receives the application context and the system NotificationManager.
        CrashHandler.getInstance().init(this, true);
        Device.init();
        helper = new NoticeManager(getApplicationContext());
        helper.setNotificationManager((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.service.notice.add");
        filter.addAction("com.torbedor.iReader.service.notice.remove");
        filter.addAction("com.torbedor.iReader.service.notice.clear");
        filter.addAction("INTENT_NOTICE_ITEM");
        filter.addAction(NotificationService.ACTION_NOTIFY_START);
        return filter;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the base class is torn down; it was registered once
        // in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
        LOG.I("LOG", "---------onDestroy----------");
    }


    private class NotificationReceiver extends BroadcastReceiver {
        private Random random;

        private NotificationReceiver() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            final String action = intent.getAction();
            if (action.equals("com.torbedor.iReader.service.notice.add")) {
                Bundle bundle = intent.getExtras();
                if (bundle == null)
                    return;
                // Both "Action" and the "Serializable" item come from the same bundle; an add
                // broadcast without extras is ignored.
                int act = bundle.getInt("Action");
                NotificationItem item = (NotificationItem) bundle.getSerializable("Serializable");
                NotificationQueue.getInstance().enqueue(act, item);
            } else if (action.equals("com.torbedor.iReader.service.notice.clear")) {
                NotificationQueue.getInstance().clearAll();
            } else if (action.equals("com.torbedor.iReader.service.notice.remove")) {
                Bundle bundle = intent.getExtras();
                if (bundle == null)
                    return;
                int act = bundle.getInt("Action");
                NotificationQueue.getInstance().removeQueue(act);
            } else if (action.equals(NotificationService.ACTION_NOTIFY_START)) {
                //+随机秒数后执行通知逻辑
                if (random == null) {
                    random = new Random();
                }
                // nextInt(58) gives 0 to 57, so the delay is 1 to 58 whole seconds: a draw of 0
                // gives 1000 ms and 57 gives 58000 ms; message 1 is the same value as notifyWhat.
                handler.sendEmptyMessageDelayed(1, (random.nextInt(58) + 1) * 1000);
            }
        }
    }
}
