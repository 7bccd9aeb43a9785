package com.vivo.push.core.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ar_2;
import com.google.protobuf.ba_2;
import com.google.protobuf.bc_2;
import com.google.protobuf.g_2;
import java.util.List;

/**
 * Protocol buffer types for the MQTT payloads: accessor interfaces for the subscribe,
 * unsubscribe, acknowledgement and connection payloads, and the enums for publish
 * acknowledgement types, subscribe return codes and network types.
 */
public final class MqttPayload {

    public interface UnSubscribeTopicOrBuilder
            extends ba_2 {

        boolean hasTopicName();

        String getTopicName();

        g_2
        getTopicNameBytes();

        boolean hasAppKey();

        String getAppKey();

        g_2
        getAppKeyBytes();
    }

    public interface UnSubscribePayloadOrBuilder
            extends ba_2 {
        List<UnSubscribeTopic>
        getTopicsList();

        /**
         * Valid indexes run from 0 to getTopicsCount() minus 1.
         */
        UnSubscribeTopic getTopics(int index);

        int getTopicsCount();

        List<? extends UnSubscribeTopicOrBuilder>
        getTopicsOrBuilderList();

        UnSubscribeTopicOrBuilder getTopicsOrBuilder(
                int index);
    }

    public interface SubAckPayloadOrBuilder
            extends ba_2 {

        List<SubReturnCode> getReturnCodeList();

        int getReturnCodeCount();

        /**
         * Valid indexes run from 0 to getReturnCodeCount() minus 1.
         */
        SubReturnCode getReturnCode(int index);
    }

    public interface SubscribeTopicOrBuilder
            extends ba_2 {

        boolean hasTopicName();

        String getTopicName();

        g_2
        getTopicNameBytes();

        boolean hasAppPkgname();

        String getAppPkgname();

        g_2
        getAppPkgnameBytes();

        boolean hasSdkVersion();

        String getSdkVersion();

        g_2
        getSdkVersionBytes();

        boolean hasAppKey();

        String getAppKey();

        g_2
        getAppKeyBytes();

        boolean hasAppVersion();

        String getAppVersion();

        g_2
        getAppVersionBytes();
    }

    public interface SubscribePayloadOrBuilder
            extends ba_2 {

        List<SubscribeTopic>
        getTopicsList();

        /**
         * Valid indexes run from 0 to getTopicsCount() minus 1.
         */
        SubscribeTopic getTopics(int index);

        int getTopicsCount();

        List<? extends SubscribeTopicOrBuilder>
        getTopicsOrBuilderList();

        SubscribeTopicOrBuilder getTopicsOrBuilder(
                int index);
    }

    public interface ConnAckPayloadOrBuilder
            extends ba_2 {

        /**
         * Check hasSignature() to tell an absent signature from an empty one.
         */
        boolean hasSignature();

        String getSignature();

        g_2
        getSignatureBytes();

        /**
         * Keep-alive is a long; check hasKeepAliveTime() before treating 0 as a real value.
         */
        boolean hasKeepAliveTime();

        long getKeepAliveTime();
    }

    public interface ConnectPayloadOrBuilder
            extends ba_2 {

        /**
         * Each string field comes as a has/get/getBytes trio; use has* to tell a field that was
         * never set from one set to its default.
         */
        boolean hasClientId();

        String getClientId();

        g_2
        getClientIdBytes();

        /**
         * getNetType() is only meaningful when this returns true.
         */
        boolean hasNetType();

        NetType getNetType();

        boolean hasUserName();

        String getUserName();

        g_2
        getUserNameBytes();

        boolean hasPassword();

        String getPassword();

        g_2
        getPasswordBytes();

        boolean hasSdkVersion();

        String getSdkVersion();

        g_2
        getSdkVersionBytes();
    }

    public enum NetType
            implements bc_2 {
        NET_UNKNOWN(0, 0),
        NET_WIFI(1, 1),
        NET_2G(2, 2),
        NET_3G(3, 3),
        NET_4G(4, 4);

        /**
         * Compile-time constants, usable as case labels where getNumber() is not.
         */
        public static final int NET_UNKNOWN_VALUE = 0;
        public static final int NET_WIFI_VALUE = 1;
        public static final int NET_2G_VALUE = 2;
        public static final int NET_3G_VALUE = 3;
        public static final int NET_4G_VALUE = 4;


        public final int getNumber() {
            return value;
        }

        /**
         * Returns null, not an exception, for any number outside 0..4, so callers decoding numbers
         * from the wire must handle null.
         */
        public static NetType valueOf(int value) {
            switch (value) {
                case 0:
                    return NET_UNKNOWN;
                case 1:
                    return NET_WIFI;
                case 2:
                    return NET_2G;
                case 3:
                    return NET_3G;
                case 4:
                    return NET_4G;
                default:
                    return null;
            }
        }

        public static ar_2.b_2<NetType>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Number-to-constant lookup that delegates to valueOf(int), so an unrecognised number
         * yields null here too.
         */
        private static ar_2.b_2<NetType>
                internalValueMap =
                new ar_2.b_2<NetType>() {
                    public NetType findValueByNumber(int number) {
                        return NetType.valueOf(number);
                    }
                };

        public final Descriptors.c_2
        getValueDescriptor() {
            // Looks up by index, the declaration position, not by the wire number; both are equal
            // for every constant now, but an added constant whose number differs from its position
            // must keep index in step with the descriptor's order.
            return (Descriptors.c_2) getDescriptor().h().get(index);
        }

        public final Descriptors.b_2
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.b_2
        getDescriptor() {
            // Position 0 ties this enum to the first enum in the file descriptor; SubReturnCode
            // and PubAckType use 1 and 2, so reordering the enums there breaks these lookups.
            return (Descriptors.b_2) com.vivo.push.core.proto.MqttPayload.getDescriptor().h().get(0);
        }

        /**
         * Cached because values() builds a new array on every call; its order is declaration
         * order, which valueOf(desc) relies on.
         */
        private static final NetType[] VALUES = values();

        public static NetType valueOf(
                Descriptors.c_2 desc) {
            // Rejects a value descriptor from any other enum type, so a() can only index this
            // enum's own values.
            if (desc.f() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            return VALUES[desc.a()];
        }

        private final int index;
        private final int value;

        private NetType(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }

    public enum SubReturnCode
            implements bc_2 {
        SUB_FAILURE(0, 0),
        SUB_SUCCESS(1, 1);

        public static final int SUB_FAILURE_VALUE = 0;
        public static final int SUB_SUCCESS_VALUE = 1;


        public final int getNumber() {
            return value;
        }

        /**
         * Unknown numbers give null; only 0 and 1 are defined.
         */
        public static SubReturnCode valueOf(int value) {
            switch (value) {
                case 0:
                    return SUB_FAILURE;
                case 1:
                    return SUB_SUCCESS;
                default:
                    return null;
            }
        }

        public static ar_2.b_2<SubReturnCode>
        internalGetValueMap() {
            return internalValueMap;
        }

        private static ar_2.b_2<SubReturnCode>
                internalValueMap =
                new ar_2.b_2<SubReturnCode>() {
                    public SubReturnCode findValueByNumber(int number) {
                        return SubReturnCode.valueOf(number);
                    }
                };

        public final Descriptors.c_2
        getValueDescriptor() {
            return (Descriptors.c_2) getDescriptor().h().get(index);
        }

        public final Descriptors.b_2
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.b_2
        getDescriptor() {
            // Index 1 must stay in step with this enum's position in the file descriptor.
            return (Descriptors.b_2) com.vivo.push.core.proto.MqttPayload.getDescriptor().h().get(1);
        }

        private static final SubReturnCode[] VALUES = values();

        public static SubReturnCode valueOf(
                Descriptors.c_2 desc) {
            // Guards VALUES[desc.a()] against descriptors of another enum type.
            if (desc.f() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            return VALUES[desc.a()];
        }

        private final int index;
        private final int value;

        private SubReturnCode(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }

    public enum PubAckType
            implements bc_2 {
        PUB_SUCCESS(0, 0),
        APP_NOT_MATCH(1, 1),
        OPENID_NOT_MATCH(2, 2),
        SYSTEM_VERSION_NOT_MATCH(3, 3),
        ALIAS_NOT_MATCH(4, 4);

        public static final int PUB_SUCCESS_VALUE = 0;
        public static final int APP_NOT_MATCH_VALUE = 1;
        public static final int OPENID_NOT_MATCH_VALUE = 2;
        public static final int SYSTEM_VERSION_NOT_MATCH_VALUE = 3;
        public static final int ALIAS_NOT_MATCH_VALUE = 4;


        public final int getNumber() {
            return value;
        }

        /**
         * Any number other than 0..4 gives null; 0 is the only success value, the rest name which
         * check failed.
         */
        public static PubAckType valueOf(int value) {
            switch (value) {
                case 0:
                    return PUB_SUCCESS;
                case 1:
                    return APP_NOT_MATCH;
                case 2:
                    return OPENID_NOT_MATCH;
                case 3:
                    return SYSTEM_VERSION_NOT_MATCH;
                case 4:
                    return ALIAS_NOT_MATCH;
                default:
                    return null;
            }
        }

        public static ar_2.b_2<PubAckType>
        internalGetValueMap() {
            return internalValueMap;
        }

        private static ar_2.b_2<PubAckType>
                internalValueMap =
                new ar_2.b_2<PubAckType>() {
                    public PubAckType findValueByNumber(int number) {
                        return PubAckType.valueOf(number);
                    }
                };

        public final Descriptors.c_2
        getValueDescriptor() {
            return (Descriptors.c_2) getDescriptor().h().get(index);
        }

        public final Descriptors.b_2
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.b_2
        getDescriptor() {
            // Index 2 must stay in step with this enum's position in the file descriptor.
            return (Descriptors.b_2) com.vivo.push.core.proto.MqttPayload.getDescriptor().h().get(2);
        }

        private static final PubAckType[] VALUES = values();

        public static PubAckType valueOf(
                Descriptors.c_2 desc) {
            // Guards VALUES[desc.a()] against descriptors of another enum type.
            if (desc.f() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            return VALUES[desc.a()];
        }

        private final int index;
        private final int value;

        private PubAckType(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }

}
