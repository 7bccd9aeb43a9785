package com.vivo.push.core.proto;

import com.google.protobuf.ar_2;

/**
 * Maps wire numbers of PubAckType to constants when decoding PubAckPayload.
 */
final class MqttPayloadPubAckTypeFinder implements ar_2.b_2<MqttPayload.PubAckType> {
 MqttPayloadPubAckTypeFinder() {
 }

 @Override
 public final MqttPayload.PubAckType findValueByNumber(int number) {
 return MqttPayload.PubAckType.valueOf(number);
 }
}
