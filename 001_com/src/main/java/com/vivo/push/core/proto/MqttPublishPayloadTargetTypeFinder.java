/*
 * Maps a protobuf wire number to the TargetType constant nested in MqttPublishPayload.MessageInfo,
 * delegating to TargetType.valueOf for enum decoding.
 */
package com.vivo.push.core.proto;

import com.google.protobuf.Internal;

final class MqttPublishPayloadTargetTypeFinder implements Internal.EnumLiteMap<MqttPublishPayload.MessageInfo.TargetType> {
 MqttPublishPayloadTargetTypeFinder() {
 }

 @Override
 public final MqttPublishPayload.MessageInfo.TargetType findValueByNumber(int number) {
 return MqttPublishPayload.MessageInfo.TargetType.valueOf(number);
 }
}
