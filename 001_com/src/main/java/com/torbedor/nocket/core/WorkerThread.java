/*
 * Base for HandlerThread workers, which register themselves with NocketHub as connection-state
 * listeners when constructed. start() launches the looper, creates a Handler bound to it and posts
 * onThreadReady() as its first task, so subclasses start work on their own thread. Later messages
 * reach onMessage(). shutdown() quits the looper, using quitSafely() where the platform supports
 * it.
 */
package com.torbedor.nocket.core;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.util.AppLog;
import app.message.ConnectionStateListener;

public abstract class WorkerThread extends HandlerThread implements ConnectionStateListener {

    private static final String TAG = "a";

    public WorkerThread(String name) {
        super(name);
        NocketHub.getInstance().addStateListener(this);
    }

    @Override
    public final void run() {
        // Anything thrown out of the loop is logged and swallowed, so the thread ends without an
        // uncaught exception.
        try {
            super.run();
        } catch (Throwable e
                ) {
            AppLog.error(e);
        }
    }

    @Override
    public final synchronized void start() {
        try {
            super.start();
        } catch (Throwable e) {
            AppLog.error(e);
        }
        // HandlerThread.getLooper() waits until the started thread has prepared its looper, so the
        // handler can be created right after start().
        ensureHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onThreadReady();
            }
        });
    }

    protected Handler handler = null;

    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    onMessage(msg);
                }
            };
        }
    }

    protected abstract void onThreadReady();

    protected void onMessage(Message msg) {

    }

    public Handler getHandler() {
        return handler;
    }

    public synchronized void shutdown() {
        quitLooper();
    }

    private void quitLooper() {
        // quitSafely() first runs the messages that are already due; below API 18 plain quit()
        // drops all pending messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                quitSafely();
            } catch (Throwable e) {
                AppLog.error("quitSafely：", e);
            }
        } else {
            quit();
        }
    }

}
