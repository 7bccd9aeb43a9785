/*
 * Maps a protobuf wire number to its MqttPayload.PubAckType constant through PubAckType.valueOf
 * during decoding.
 */
package com.vivo.push.core.proto;

import com.google.protobuf.Internal;

final class MqttPayloadPubAckTypeFinder implements Internal.EnumLiteMap<MqttPayload.PubAckType> {
 MqttPayloadPubAckTypeFinder() {
 }

 @Override
 public final MqttPayload.PubAckType findValueByNumber(int number) {
 return MqttPayload.PubAckType.valueOf(number);
 }
}
