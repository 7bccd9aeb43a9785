/*
 * Answers each OAID request at once on the calling thread with an empty string after logging. The
 * context is not used, and a null callback leaves only the log line.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torbedor.iReader.tools.LOG;

/**
 * 匿名设备标识 (OAID) 的获取. 提供 OAID 的厂商 SDK 不在工程里: 取不到时回调空串
 */
public class BookshelfCutNotifier {

    public interface OaidCallback {
        void onOaidResult(@NonNull String oaid);
    }

    private final OaidCallback mCallback;

    public BookshelfCutNotifier(OaidCallback callback) {
        mCallback = callback;
    }

    public void requestOaid(Context context) {
        LOG.D("BookshelfCutNotifier", "oaid not available");
        if (mCallback != null) mCallback.onOaidResult("");
    }
}
