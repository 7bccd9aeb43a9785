/*
 * Every SMS send or request method ends in notAvailable, which reports failure through both
 * listener callbacks. The cancel methods do nothing, and dismiss only hides the app-wide progress
 * dialog.
 */
package com.torbedor.iReader.app;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.tools.LOG;

/**
 * 短信的发送 (短信付费, 短信登录, 绑定手机). 短信通道在这里不可用: 每个请求都回调失败 (0), 在主线程上延后 (post) 回调.
 */
public class AppDialogHelper {

    /** 结果回调; 0 表示失败 */
    public abstract static class SMSListener {
        /**
         * These are empty defaults, so subclasses override only the callbacks they care about.
         */
        public void onResult(int resultCode, Object data) {
        }

        public void onSmsResult(int actionId, Object data) {
        }

        public void onCancel(Object token) {
        }
    }

    /** Posted twice on the main thread, so the failure comes after the progress dialog that the caller shows (at once or posted) after its request. */
    private static void notAvailable(final SMSListener listener) {
        // The log line is written on every call, even when there is no listener to notify.
        LOG.E("AppDialogHelper", "sms not available");
        if (listener != null) {
            // A Handler on the main looper runs the callbacks on the UI thread whichever thread
            // made the request.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Both callbacks get code 0 and null data, so a listener that
                            // overrides only one of them still sees the failure.
                            listener.onResult(0, null);
                            listener.onSmsResult(0, null);
                        }
                    });
                }
            });
        }
    }

    public static void requestSms(String phone, String command, SMSListener listener, String url, Runnable onTimeout) {
        notAvailable(listener);
    }

    public static void sendSms(String address, String content) {
        // With no listener, this call only produces the log line.
        notAvailable(null);
    }

    public static void sendSms(String address, String content, SMSListener listener, Object owner, Runnable onTimeout) {
        notAvailable(listener);
    }

    public static void sendSmsWithListener(String address, String content, SMSListener listener, Object owner, Runnable onTimeout) {
        notAvailable(listener);
    }

    public static void cancelRequest() {
    }

    public static void cancelSms() {
    }

    public static void dismiss() {
        // Hides the app-wide progress dialog the caller showed before sending.
        APP.hideProgressDialog();
    }
}
