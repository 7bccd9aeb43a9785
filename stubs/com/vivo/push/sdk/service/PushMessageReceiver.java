/*
 * Stand-in for the vivo push SDK's receiver base (com.vivo.push.sdk.service.PushMessageReceiver),
 * an outside SDK that no registry serves. No push service is here, so it delivers nothing by
 * itself: onReceive ignores every broadcast.
 */
package com.vivo.push.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.core.proto.MqttPublishPayload;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public abstract void onNotificationClicked(Context context, long notifyId, MqttPublishPayload.NotificationInfo info);

    public abstract void onMessage(Context context, String msg);

    public abstract boolean onNotificationArrived(Context context, long notifyId, MqttPublishPayload.NotificationInfo info);

    public abstract boolean onNotificationArrived(Context context, long notifyId, MqttPublishPayload.NotificationInfo info,
                                                  MqttPublishPayload.MessageInfo.TargetType type, String sourcePkg);

    public abstract boolean isAllowNet(Context context);
}
