/*
 * Receives realtime and offline messages and routes them by type. Type 2 content is broadcast as a
 * notify. Type 0 content is parsed into a push item, recorded as a "push" event with its id and
 * the device aid, then handled by its action code. Null messages and other types are dropped, and
 * the connection callbacks only log.
 */
package push.nocket;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.BroadcastReceiver.NocketBroadcastReceiver;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdplatform.push.MultiPushAgent;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushUtils;
import com.torbedor.iReader.tools.LOG;

import app.util.AppLog;
import app.message.MessageInfo;
import app.message.MessageListener;

import java.util.List;
import java.util.Set;

public class MockNocketListener implements MessageListener {
    private static final String TAG = "MockNocketListener";

    @Override
    public void onAuthFailed() {
        AppLog.log("onLost");
    }

    @Override
    public void onConnected() {
        AppLog.log("onActive");
    }

    @Override
    public void onDisconnected() {
        AppLog.log("onUserOnline");
    }

    @Override
    public void onTagsUpdated(Set<String> tags) {
        AppLog.log("onTagList");
    }

    @Override
    public void onMessage(MessageInfo messageInfo) {
        AppLog.log("onRealtimeMessage getTitle:" + messageInfo.getTitle() + " getContent:" + messageInfo.getContent());
        dealWithMessage(messageInfo);
    }

    @Override
    public void onMessages(List<MessageInfo> messages) {
        AppLog.log("onOfflineMessage");
        // Offline messages take the same route one at a time, in list order.
        for (MessageInfo messageInfo : messages) {
            dealWithMessage(messageInfo);
        }
    }

    private void dealWithMessage(MessageInfo message) {
        AppLog.log("onDealWithMessage message:" + message);
        // Only types 0 and 2 lead to any work; a null message just returns.
        if (message == null || message.getType() != 0) {
            if (message != null && message.getType() == 2) {
                NocketBroadcastReceiver.sendNocketNotify(message.getContent());
                return;
            }
            return;
        }
        // Parsing can yield null, which falls through to the error log below.
        PushItem push = PushUtils.parsePushItem(message.getContent(), null, true);
        try {
            if (push != null) {
                String aid = MultiPushAgent.getInstance().getAid();
                ArrayMap<String, String> params = new ArrayMap();
                params.put("pushid", push.mPushID);
                params.put("type", "anis");
                params.put("deviceId", aid);
                // The event is sent before dispatch, so every parsed push is counted, including
                // one that is only stored.
                BEvent.event("push", params);
                // Actions are compared as strings: 7 stores the data for a later pull refresh
                // without showing anything, 2, 8 and 9 go to their own PushManager handlers, and
                // any other code is shown as a notification. A null action throws into the catch.
                if (push.mPushAction.equals(String.valueOf(7))) {
                    SPHelperTemp.getInstance().setString("push_refresh_pull", push.mPushData);
                    return;
                } else if (push.mPushAction.equals(String.valueOf(2))) {
                    PushManager.getInstance().handleTypeZeroPush(APP.getAppContext(), push);
                    return;
                } else if (push.mPushAction.equals(String.valueOf(8))) {
                    PushManager.getInstance().handleMultiTypePush(APP.getAppContext(), push);
                    return;
                } else if (push.mPushAction.equals(String.valueOf(9))) {
                    PushManager.getInstance().handlePush(APP.getAppContext(), push);
                    return;
                } else {
                    LOG.E(TAG, "to PushManager.getInstance().showPush");
                    PushManager.getInstance().showPush(APP.getAppContext(), push);
                    return;
                }
            }
            LOG.E(TAG, "parser yunba Payload error");
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
