/*
 * Maps a protobuf wire number to its MqttPayload.SubReturnCode constant through
 * SubReturnCode.valueOf during enum decoding.
 */
package com.vivo.push.core.proto;

import com.google.protobuf.Internal;

final class MqttPayloadSubReturnCodeFinder implements Internal.EnumLiteMap<MqttPayload.SubReturnCode> {
 MqttPayloadSubReturnCodeFinder() {
 }

 @Override
 public final MqttPayload.SubReturnCode findValueByNumber(int number) {
 return MqttPayload.SubReturnCode.valueOf(number);
 }
}
