/*
 * Maps a protobuf wire number to the SkipType constant nested in
 * MqttPublishPayload.NotificationInfo, delegating to SkipType.valueOf for enum decoding.
 */
package com.vivo.push.core.proto;

import com.google.protobuf.Internal;

final class MqttPublishPayloadSkipTypeFinder implements Internal.EnumLiteMap<MqttPublishPayload.NotificationInfo.SkipType> {
 MqttPublishPayloadSkipTypeFinder() {
 }

 @Override
 public final MqttPublishPayload.NotificationInfo.SkipType findValueByNumber(int number) {
 return MqttPublishPayload.NotificationInfo.SkipType.valueOf(number);
 }
}
