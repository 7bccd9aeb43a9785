/*
 * Bridges HTTP task events to SelectBookActivity: only event 5 carrying a String reaches
 * onResponse, and every other event or payload type is dropped silently.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

/**
 * 选书请求的回调: 收到响应体 (事件 5) 时交给选书页解析
 */
class ChannelCallback implements HttpEventListener {
    private final SelectBookActivity activity;

    ChannelCallback(SelectBookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onHttpEvent(HttpRequestTask task, int eventType, Object data) {
        if (eventType == 5 && data instanceof String) {
            activity.onResponse((String) data);
        }
    }
}
