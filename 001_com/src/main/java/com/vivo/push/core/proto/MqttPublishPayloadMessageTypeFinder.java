package com.vivo.push.core.proto;

import com.google.protobuf.ar_2;

/**
 * Resolves MessageInfo's MessageType from its wire number during parsing; other numbers follow
 * valueOf.
 */
final class MqttPublishPayloadMessageTypeFinder implements ar_2.b_2<MqttPublishPayload.MessageInfo.MessageType> {
 MqttPublishPayloadMessageTypeFinder() {
 }

 @Override
 public final MqttPublishPayload.MessageInfo.MessageType findValueByNumber(int number) {
 return MqttPublishPayload.MessageInfo.MessageType.valueOf(number);
 }
}
