package com.vivo.push.core.proto;

import com.google.protobuf.ar_2;

/**
 * Resolves NotificationInfo's NotifyType from its wire number during parsing; other numbers follow
 * valueOf.
 */
final class MqttPublishPayloadNotifyTypeFinder implements ar_2.b_2<MqttPublishPayload.NotificationInfo.NotifyType> {
 MqttPublishPayloadNotifyTypeFinder() {
 }

 @Override
 public final MqttPublishPayload.NotificationInfo.NotifyType findValueByNumber(int number) {
 return MqttPublishPayload.NotificationInfo.NotifyType.valueOf(number);
 }
}
