/*
 * Maps a protobuf wire number to the NotifyType constant nested in
 * MqttPublishPayload.NotificationInfo, delegating to NotifyType.valueOf for enum decoding.
 */
package com.vivo.push.core.proto;

import com.google.protobuf.Internal;

final class MqttPublishPayloadNotifyTypeFinder implements Internal.EnumLiteMap<MqttPublishPayload.NotificationInfo.NotifyType> {
 MqttPublishPayloadNotifyTypeFinder() {
 }

 @Override
 public final MqttPublishPayload.NotificationInfo.NotifyType findValueByNumber(int number) {
 return MqttPublishPayload.NotificationInfo.NotifyType.valueOf(number);
 }
}
