/*
 * One shared broadcast receiver relays download broadcasts to two consumers. The first is an
 * optional DownloadEventListener, which gets small JSON status objects. The second is the
 * CustomWebView last passed to setWebView, reached through WebActionDispatcher. registerActions
 * registers the static instance, so getInstance must have run first; unregisterActions removes the
 * registration.
 */
package com.torbedor.iReader.fileDownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import app.webbridge.WebActionDispatcher;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DownloadReceiver extends BroadcastReceiver {

    private DownloadReceiver() {
    }

    private static DownloadReceiver instance;

    /**
     * Lazily creates the single instance under the class lock. The constructor is private, so this
     * is the only way to obtain one.
     */
    public static final DownloadReceiver getInstance() {
        if (instance == null) {
            synchronized (DownloadReceiver.class) {
                if (instance == null) {
                    instance = new DownloadReceiver();
                } else {
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Held weakly: once the view is collected, get() returns null and the web-view callbacks are
     * skipped.
     */
    private WeakReference<CustomWebView> webViewRef = null;

    public void setWebView(CustomWebView webView) {
        webViewRef = new WeakReference<>(webView);
    }

    /**
     * Subscribes the shared instance to eight download actions. Any failure is logged and not
     * rethrown.
     */
    public final void registerActions(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torbedor.iReader.download.Wait");
            filter.addAction("com.torbedor.iReader.download.Start");
            filter.addAction("com.torbedor.iReader.download.Pause");
            filter.addAction("com.torbedor.iReader.download.Error");
            filter.addAction("com.torbedor.iReader.download.Finish");
            filter.addAction("com.torbedor.iReader.download.Cancel");
            filter.addAction("com.torbedor.iReader.download.Change");
            filter.addAction("com.torbedor.iReader.download.Install");
            context.registerReceiver(instance, filter);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public final void unregisterActions(Context context) {
        if (instance == null) {
            return;
        }
        try {
            context.unregisterReceiver(instance);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Uptime of the last Change event forwarded to the listener. It starts at 0, so the first
     * Change normally passes the throttle.
     */
    protected long lastChangeTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (StringUtil.isEmpty(action)) {
            return;
        }
        Bundle bundle = intent.getExtras();
        // The listener is consulted for every action, including Install, but dispatchDownloadEvent
        // drops any event whose extras lack a non-zero bookid.
        if (getListener() != null) {
            dispatchDownloadEvent(action, bundle);
        }
        // Install needs only a non-empty packageName extra. Every other action needs an extras
        // bundle before it reaches the web view, which gets every Change unthrottled.
        if (action.equals("com.torbedor.iReader.download.Install")) {
            if (webViewRef != null && webViewRef.get() != null) {
                String packageName = intent.getStringExtra("packageName");
                if (StringUtil.isEmpty(packageName)) {
                    return;
                }
                WebActionDispatcher.downloadHandler.sendAppStatus(webViewRef.get(), packageName);
            }
        } else {
            if (bundle == null) {
                return;
            }
            if (webViewRef != null && webViewRef.get() != null) {
                WebActionDispatcher.dispatchDownloadCallback(webViewRef.get(), action, bundle);
            }
        }
    }

    private DownloadEventListener listener;

    /**
     * Setter and getter share the instance lock, so a listener swapped from another thread is seen
     * by the receiving thread.
     */
    public synchronized void setListener(DownloadEventListener listener) {
        this.listener = listener;
    }

    private synchronized DownloadEventListener getListener() {
        return listener;
    }

    private synchronized void dispatchDownloadEvent(String action, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // A bookid of 0, the default when the key is absent, means the event is dropped.
        int bookid = bundle.getInt("bookid", 0);
        if (bookid == 0) {
            return;
        }
        if (StringUtil.isEmpty(action)) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("bookId", bookid);
            if (action.equals("com.torbedor.iReader.download.Cancel")) {
                object.put("status", "download_cancel");
            } else if (action.equals("com.torbedor.iReader.download.Wait")) {
                object.put("status", "download_wait");
            } else if (action.equals("com.torbedor.iReader.download.Start")) {
                object.put("status", "download_start");
            } else if (action.equals("com.torbedor.iReader.download.Pause")) {
                object.put("status", "download_pause");
            } else if (action.equals("com.torbedor.iReader.download.Error")) {
                object.put("status", "download_error");
            } else if (action.equals("com.torbedor.iReader.download.Finish")) {
                object.put("status", "download_finish");
            } else if (action.equals("com.torbedor.iReader.download.Change")) {
                // Change also carries the progress percent as "data".
                float percent = bundle.getFloat("percent", 0);
                object.put("status", "download_change");
                object.put("data", percent);
                // Throttle for the listener only: with lastChangeTime at 10000, a Change at 10400
                // returns here and is dropped, while one at 10501 is forwarded and becomes the new
                // mark.
                long current = SystemClock.uptimeMillis();
                // 限制update的频率
                if (current <= lastChangeTime + 500) {
                    return;
                }
                lastChangeTime = current;
            }
            // Read again through the synchronized getter so a listener cleared in the meantime is
            // not called.
            DownloadEventListener listener = getListener();
            if (listener != null) {
                listener.onEvent(object);
            }
        } catch (Exception e) {
        }
    }
}
