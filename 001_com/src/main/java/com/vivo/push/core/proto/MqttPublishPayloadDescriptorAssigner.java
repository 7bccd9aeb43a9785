/*
 * Binds the three message types of MqttPublishPayload, namely MessageInfo, CustomInfo and
 * NotificationInfo, to the file descriptor protobuf has just built. The descriptor is stored first
 * so that the index lookups through getDescriptor() can see it. Each type's descriptor and field
 * accessor table are then set.
 */
package com.vivo.push.core.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.ExtensionRegistry;

final class MqttPublishPayloadDescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {
 // Binds the message descriptors and field accessor tables of MqttPublishPayload to the built file descriptor.
 @Override
 public final ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor fileDescriptor) {
 MqttPublishPayload.descriptor = fileDescriptor;
 MqttPublishPayload.internal_static_com_vivo_push_core_proto_MessageInfo_descriptor = (Descriptors.Descriptor) MqttPublishPayload.getDescriptor().getMessageTypes().get(0);
 // Nine camel-case names in field order for MessageInfo; their count and order must match the
 // proto declaration, or accessors bind to the wrong fields.
 MqttPublishPayload.internal_static_com_vivo_push_core_proto_MessageInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPublishPayload.internal_static_com_vivo_push_core_proto_MessageInfo_descriptor, new String[]{"MessageType", "PushMessage", "TimeOut", "AppVersion", "SdkVersion", "Signature", "TargetType", "TargetContent", "AppId"});
 MqttPublishPayload.internal_static_com_vivo_push_core_proto_CustomInfo_descriptor = (Descriptors.Descriptor) MqttPublishPayload.getDescriptor().getMessageTypes().get(1);
 MqttPublishPayload.internal_static_com_vivo_push_core_proto_CustomInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPublishPayload.internal_static_com_vivo_push_core_proto_CustomInfo_descriptor, new String[]{"Code", "Content"});
 MqttPublishPayload.internal_static_com_vivo_push_core_proto_NotificationInfo_descriptor = (Descriptors.Descriptor) MqttPublishPayload.getDescriptor().getMessageTypes().get(2);
 // NotificationInfo has eleven fields, Title through PurePicUrl, at positions 0 to 10 of its
 // descriptor.
 MqttPublishPayload.internal_static_com_vivo_push_core_proto_NotificationInfo_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPublishPayload.internal_static_com_vivo_push_core_proto_NotificationInfo_descriptor, new String[]{"Title", "Content", "IconUrl", "CoverUrl", "NotifyType", "SkipType", "SkipContent", "ShowTime", "DelayTime", "NetworkShow", "PurePicUrl"});
 // Null means no extension registry, so protobuf does not parse the descriptor again.
 return null;
 }

 MqttPublishPayloadDescriptorAssigner() {
 }
}
