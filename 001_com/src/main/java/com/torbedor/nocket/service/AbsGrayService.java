package com.torbedor.nocket.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.util.AppLog;

/**
 * Base for services that run in the foreground. Subclasses supply the notification id and handle
 * each start in onCommand.
 */
public abstract class AbsGrayService extends Service {

    protected static final int foregroundNotificationId = -9526;
    private static final String tag = "AbsGrayService";
    /**
     * Static so AbsGrayInnerService reads the id that the outer service set in onStartCommand.
     */
    private static int notificationId = -1001;

    @Override
    public void onCreate() {
        AppLog.info(tag + this + "->onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before AbsGrayInnerService is started, so both services call startForeground with
        // the same id.
        notificationId = getNotificationId();
        AppLog.info(tag + this + "->onStartCommand" + notificationId);
        // API 18 itself matches neither branch and does not go to the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(notificationId, new Notification());
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                startService(new Intent(this, AbsGrayInnerService.class));
                startForeground(notificationId, new Notification());
            }catch (Throwable e){
                if(e != null){
                    e.printStackTrace();
                }
            }
        }
        onCommand(intent, flags, startId);
        // Sticky restarts deliver a null intent, so onCommand must accept null.
        return START_STICKY;
    }

    protected void stopGrayService(){
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        AppLog.info(tag + this + "->onDestroy");
        super.onDestroy();
    }

    protected abstract void onCommand(Intent intent, int flags, int startId);

    /**
     * Takes the foreground with the shared id and then stops itself at once.
     */
    public static class AbsGrayInnerService extends Service {

        @Override
        public void onCreate() {
            AppLog.info(tag + this + " -> onCreate");
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            AppLog.info(tag + this + " -> onStartCommand" + notificationId);
            try {
                startForeground(notificationId, new Notification());
            } catch (Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onDestroy() {
            AppLog.info(tag + this + " -> onDestroy");
            super.onDestroy();
        }
    }

    protected abstract int getNotificationId();


}
