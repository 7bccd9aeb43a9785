package com.vivo.push.core.proto;

import com.google.protobuf.ar_2;

/**
 * Maps wire numbers of SubReturnCode to constants, used for ReturnCode fields.
 */
final class MqttPayloadSubReturnCodeFinder implements ar_2.b_2<MqttPayload.SubReturnCode> {
 MqttPayloadSubReturnCodeFinder() {
 }

 @Override
 public final MqttPayload.SubReturnCode findValueByNumber(int number) {
 return MqttPayload.SubReturnCode.valueOf(number);
 }
}
