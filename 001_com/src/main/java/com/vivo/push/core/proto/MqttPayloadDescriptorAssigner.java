/*
 * Fills in the static descriptor fields of MqttPayload once protobuf has built its file
 * descriptor. The runtime calls assignDescriptors with the built descriptor, and the method stores
 * it. It then takes each message type by its position and builds a field accessor table for it.
 * The nine message types, ConnectPayload through PubAckPayload, share that one file descriptor, so
 * each descriptor field must be set before the accessor table that uses it.
 */
package com.vivo.push.core.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.ExtensionRegistry;

/**
 * Holds no state; every result is written to static fields of MqttPayload, so the generated
 * message classes read them from there and not from this object.
 */
final class MqttPayloadDescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {
 // Binds the message descriptors and field accessor tables of MqttPayload to the built file descriptor.
 @Override
 public final ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor fileDescriptor) {
 // Stored first, since each lookup below reaches the message types through
 // MqttPayload.getDescriptor().
 MqttPayload.descriptor = fileDescriptor;
 // Indexes follow the order in which the messages are declared in the proto file: 0 is
 // ConnectPayload, 3 is SubscribeTopic and 8 is PubAckPayload. Reordering the messages would bind
 // a name to the wrong descriptor.
 MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor = (Descriptors.Descriptor) MqttPayload.getDescriptor().getMessageTypes().get(0);
 // The names are the camel-case field names in declaration order and are used to find generated
 // accessors such as getClientId. ConnectPayload has five fields, so the array holds five names.
 MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor, new String[]{"ClientId", "UserName", "Password", "NetType", "SdkVersion"});
 MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_descriptor = (Descriptors.Descriptor) MqttPayload.getDescriptor().getMessageTypes().get(1);
 MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_descriptor, new String[]{"KeepAliveTime", "Signature"});
 MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_descriptor = (Descriptors.Descriptor) MqttPayload.getDescriptor().getMessageTypes().get(2);
 MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_descriptor, new String[]{"Topics"});
 MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor = (Descriptors.Descriptor) MqttPayload.getDescriptor().getMessageTypes().get(3);
 MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor, new String[]{"TopicName", "AppKey", "AppVersion", "SdkVersion", "AppPkgname"});
 MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_descriptor = (Descriptors.Descriptor) MqttPayload.getDescriptor().getMessageTypes().get(4);
 MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_descriptor, new String[]{"ReturnCode"});
 MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_descriptor = (Descriptors.Descriptor) MqttPayload.getDescriptor().getMessageTypes().get(5);
 MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_descriptor, new String[]{"Topics"});
 MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_descriptor = (Descriptors.Descriptor) MqttPayload.getDescriptor().getMessageTypes().get(6);
 MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_descriptor, new String[]{"TopicName", "AppKey"});
 MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_descriptor = (Descriptors.Descriptor) MqttPayload.getDescriptor().getMessageTypes().get(7);
 MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_descriptor, new String[]{"ReturnCode"});
 MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_descriptor = (Descriptors.Descriptor) MqttPayload.getDescriptor().getMessageTypes().get(8);
 MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_descriptor, new String[]{"AckType"});
 // Returning null tells protobuf that no extension registry is needed, so the file descriptor is
 // not parsed again with extensions.
 return null;
 }

 /**
  * Package-private, so only classes in this package can create the assigner.
  */
 MqttPayloadDescriptorAssigner() {
 }
}
