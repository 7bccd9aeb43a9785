/*
 * Maps a protobuf wire number to its MqttPayload.NetType constant through NetType.valueOf, for
 * enum decoding.
 */
package com.vivo.push.core.proto;

import com.google.protobuf.Internal;

final class MqttPayloadNetTypeFinder implements Internal.EnumLiteMap<MqttPayload.NetType> {
 MqttPayloadNetTypeFinder() {
 }

 @Override
 public final MqttPayload.NetType findValueByNumber(int number) {
 return MqttPayload.NetType.valueOf(number);
 }
}
