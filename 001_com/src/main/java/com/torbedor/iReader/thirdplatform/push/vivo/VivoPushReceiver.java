/*
 * Handles vivo push SDK callbacks by turning their payloads into PushItem objects and handing them
 * to the shared PushManager. A clicked notification's skip content, read as UTF-8, goes to
 * handleVendorPushClick; a pass-through message goes to handlePush after being parsed with true as
 * the last argument. Both arrival callbacks return false without acting, and the SDK's network
 * check is answered by ActivityChecker.isNetworkAllowed.
 */
package com.torbedor.iReader.thirdplatform.push.vivo;

import android.content.Context;

import com.vellelor.iReader.ui.activity.ActivityChecker;
import com.vivo.push.core.proto.MqttPublishPayload;
import com.vivo.push.sdk.service.PushMessageReceiver;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushUtils;
import com.torbedor.iReader.tools.LOG;

public class VivoPushReceiver extends PushMessageReceiver
{
    private static final String TAG = "VivoPushReceiver";

    @Override
    public void onNotificationClicked(Context context, long notifyId, MqttPublishPayload.NotificationInfo info)
    {
        //通知被点击了
        LOG.I(TAG, "notifiyId" + ":" + notifyId + ", info:" + info.getSkipContent().toStringUtf8());
        // Parsed with null as the second argument and false as the third, where onMessage passes
        // an empty string and true.
        PushItem item = PushUtils.parsePushItem(info.getSkipContent().toStringUtf8(), null, false);
        PushManager.getInstance().handleVendorPushClick(context, item);
    }

    @Override
    public void onMessage(Context context, String msg)
    {
        //透传消息到来
        PushItem item = PushUtils.parsePushItem(msg, "", true);
        LOG.d("badge2", "onMessage pushItem" + item + " " + "message: " + msg);
        PushManager.getInstance().handlePush(context, item);
    }

    @Override
    public boolean onNotificationArrived(Context context, long notifyId, MqttPublishPayload.NotificationInfo info)
    {
        //通知到来
        return false;
    }

    @Override
    public boolean onNotificationArrived(Context context, long notifyId, MqttPublishPayload.NotificationInfo info, MqttPublishPayload.MessageInfo.TargetType type, final String sourcePkg)
    {
        return false;
    }

    @Override
    public boolean isAllowNet(Context context)
    {
        //自定义网络检测方式
        return ActivityChecker.isNetworkAllowed();
    }
}
