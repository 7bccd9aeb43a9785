package com.vivo.push.core.proto;

import com.google.protobuf.ar_2;

/**
 * Resolves NotificationInfo's SkipType from its wire number during parsing; other numbers follow
 * valueOf.
 */
final class MqttPublishPayloadSkipTypeFinder implements ar_2.b_2<MqttPublishPayload.NotificationInfo.SkipType> {
 MqttPublishPayloadSkipTypeFinder() {
 }

 @Override
 public final MqttPublishPayload.NotificationInfo.SkipType findValueByNumber(int number) {
 return MqttPublishPayload.NotificationInfo.SkipType.valueOf(number);
 }
}
