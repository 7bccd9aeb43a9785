/*
 * Maps a protobuf wire number to the MessageType constant nested in
 * MqttPublishPayload.MessageInfo, delegating to MessageType.valueOf for enum decoding.
 */
package com.vivo.push.core.proto;

import com.google.protobuf.Internal;

final class MqttPublishPayloadMessageTypeFinder implements Internal.EnumLiteMap<MqttPublishPayload.MessageInfo.MessageType> {
 MqttPublishPayloadMessageTypeFinder() {
 }

 @Override
 public final MqttPublishPayload.MessageInfo.MessageType findValueByNumber(int number) {
 return MqttPublishPayload.MessageInfo.MessageType.valueOf(number);
 }
}
