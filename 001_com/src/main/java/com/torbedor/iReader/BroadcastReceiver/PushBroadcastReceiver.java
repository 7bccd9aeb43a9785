/*
 * Handles the package-scoped "pull_msgcenter_num" broadcast for message-center unread counts and
 * provides its two static senders. An intent carrying a num extra triggers
 * PushManager2.pullUnreadNum. Any other intent triggers requestUnreadNum with the intent's url,
 * and URL_GET_MSG_NUM_NEW is used when that url is empty.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdplatform.push.PushManager2;

public class PushBroadcastReceiver extends BroadcastReceiver {

    public PushBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ((APP.getPackageName() + "pull_msgcenter_num").equals(action)) {
            // Whether the num extra is present selects the branch, not its value; sendUnreadNum
            // sets it and sendPullRequest does not.
            if (intent.hasExtra("num")) {
                intent.getIntExtra("num", 0);
                PushManager2.getInstance().pullUnreadNum();
            } else {
                String url = intent.getStringExtra("url");
                if (TextUtils.isEmpty(url)) {
                    url = URL.URL_GET_MSG_NUM_NEW;
                }
                PushManager2.getInstance().requestUnreadNum(url);
            }
        }
    }

    /**
     * 发起指定的module拉请求的广播.
     */
    public static void sendPullRequest(Context context, String url, String module_type) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(APP.getPackageName() + "pull_msgcenter_num");
        intent.putExtra("url", url);
        intent.putExtra("module_type", module_type);
        context.sendBroadcast(intent);
    }

    /**
     * 发送消息未读数的广播.
     */
    public static void sendUnreadNum(Context context, int num) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(APP.getPackageName() + "pull_msgcenter_num");
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

}
