package com.vivo.push.core.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.al_2;
import com.google.protobuf.ax_2;
import com.google.protobuf.ba_2;
import com.google.protobuf.bb_2;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.List;

/**
 * Holds the ConnectPayload message, its Builder and several read-only interfaces. The static
 * descriptor and accessor table are shared by the message and the builder.
 */
public final class MqttPayload {
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor;
    static com.google.protobuf.GeneratedMessage.g_2
            internal_static_com_vivo_push_core_proto_ConnectPayload_fieldAccessorTable;

    /**
     * Read access shared by ConnectPayload and its Builder. Each has method reports whether the
     * field was set, independent of its value.
     */
    public interface ConnectPayloadOrBuilder
            extends com.google.protobuf.ba_2 {

        // required string clientId = 1;
        boolean hasClientId();

        String getClientId();

        com.google.protobuf.g_2
        getClientIdBytes();

        // required string userName = 2;

        boolean hasUserName();

        String getUserName();

        com.google.protobuf.g_2
        getUserNameBytes();

        // required string password = 3;

        boolean hasPassword();

        String getPassword();

        com.google.protobuf.g_2
        getPasswordBytes();

        // optional .com.vivo.push.core.proto.NetType netType = 4;

        boolean hasNetType();

        NetType getNetType();

        // optional string sdkVersion = 5;

        boolean hasSdkVersion();

        String getSdkVersion();

        com.google.protobuf.g_2
        getSdkVersionBytes();
    }

    public static final class ConnectPayload extends
            GeneratedMessage
            implements ConnectPayloadOrBuilder {

        @Override
        protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_fieldAccessorTable
                    .a(
                            ConnectPayload.class, Builder.class);
        }

        /**
         * Presence bits: 0x01 clientId, 0x02 userName, 0x04 password, 0x08 netType, 0x10
         * sdkVersion. A field is written only when its bit is set, whatever value it holds. For
         * example, 0x07 means exactly the three required fields are present.
         */
        private int bitField0_;
        // required string clientId = 1;
        private Object clientId_;

        @Override
        public final boolean hasClientId() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        @Override
        public final String getClientId() {
            Object ref = clientId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.g_2 bs =
                        (com.google.protobuf.g_2) ref;
                String s = bs.h();
                // The decoded string replaces the stored bytes only when bs.i() returns true.
                // Otherwise the bytes are kept and every call decodes them again.
                if (bs.i()) {
                    clientId_ = s;
                }
                return s;
            }
        }

        @Override
        public final com.google.protobuf.g_2
        getClientIdBytes() {
            Object ref = clientId_;
            if (ref instanceof String) {
                // The string is converted once and the result is stored, so later serialization
                // reuses it. The field can switch between String and byte form any number of
                // times.
                com.google.protobuf.g_2 b =
                        com.google.protobuf.g_2.a(
                                (String) ref);
                clientId_ = b;
                return b;
            } else {
                return (com.google.protobuf.g_2) ref;
            }
        }

        // required string userName = 2;
        private Object userName_;

        @Override
        public final boolean hasUserName() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        @Override
        public final String getUserName() {
            Object ref = userName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.g_2 bs =
                        (com.google.protobuf.g_2) ref;
                String s = bs.h();
                // Same caching rule as getClientId: the decoded string is kept only when bs.i()
                // returns true.
                if (bs.i()) {
                    userName_ = s;
                }
                return s;
            }
        }

        @Override
        public final com.google.protobuf.g_2
        getUserNameBytes() {
            Object ref = userName_;
            if (ref instanceof String) {
                com.google.protobuf.g_2 b =
                        com.google.protobuf.g_2.a(
                                (String) ref);
                userName_ = b;
                return b;
            } else {
                return (com.google.protobuf.g_2) ref;
            }
        }

        // required string password = 3;
        private Object password_;

        @Override
        public final boolean hasPassword() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        @Override
        public final String getPassword() {
            Object ref = password_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.g_2 bs =
                        (com.google.protobuf.g_2) ref;
                String s = bs.h();
                // Same caching rule as getClientId.
                if (bs.i()) {
                    password_ = s;
                }
                return s;
            }
        }

        @Override
        public final com.google.protobuf.g_2
        getPasswordBytes() {
            Object ref = password_;
            if (ref instanceof String) {
                com.google.protobuf.g_2 b =
                        com.google.protobuf.g_2.a(
                                (String) ref);
                password_ = b;
                return b;
            } else {
                return (com.google.protobuf.g_2) ref;
            }
        }

        // optional .com.vivo.push.core.proto.NetType netType = 4;
        private NetType netType_;

        @Override
        public final boolean hasNetType() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        /**
         * With the bit clear this returns the held default, which initFields sets to NET_UNKNOWN.
         * Use hasNetType to tell an absent value from one explicitly set to NET_UNKNOWN.
         */
        @Override
        public final NetType getNetType() {
            return netType_;
        }

        // optional string sdkVersion = 5;
        private Object sdkVersion_;

        @Override
        public final boolean hasSdkVersion() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        @Override
        public final String getSdkVersion() {
            Object ref = sdkVersion_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.g_2 bs =
                        (com.google.protobuf.g_2) ref;
                String s = bs.h();
                // Same caching rule as getClientId.
                if (bs.i()) {
                    sdkVersion_ = s;
                }
                return s;
            }
        }

        @Override
        public final com.google.protobuf.g_2
        getSdkVersionBytes() {
            Object ref = sdkVersion_;
            if (ref instanceof String) {
                com.google.protobuf.g_2 b =
                        com.google.protobuf.g_2.a(
                                (String) ref);
                sdkVersion_ = b;
                return b;
            } else {
                return (com.google.protobuf.g_2) ref;
            }
        }

        /**
         * Values seen when a field is absent: empty strings and NET_UNKNOWN. Presence bits are
         * left untouched.
         */
        private void initFields() {
            clientId_ = "";
            userName_ = "";
            password_ = "";
            netType_ = NetType.NET_UNKNOWN;
            sdkVersion_ = "";
        }

        /**
         * -1 means not yet checked, 0 means a required field is missing, 1 means complete.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            // Only clientId, userName and password are required. netType and sdkVersion never
            // affect the result.
            if (!hasClientId()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasUserName()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasPassword()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public final void writeTo(CodedOutputStream output)
                throws IOException {
            // Computes and caches the size before any bytes are written. The result itself is not
            // used here.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.a(1, getClientIdBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.a(2, getUserNameBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.a(3, getPasswordBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                // The enum goes out by its number, not as an object or name.
                output.d(4, netType_.getNumber());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.a(5, getSdkVersionBytes());
            }
            // Unknown fields go last, after fields 1 to 5 in ascending order, so data this class
            // doesn't recognise survives a parse and re-write.
            getUnknownFields().writeTo(output);
        }

        /**
         * -1 means not yet computed; the first call stores the total.
         */
        private int memoizedSerializedSize = -1;

        @Override
        public final int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            // Each condition here must match the one in writeTo. Otherwise the cached size
            // disagrees with the bytes actually written.
            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .c(1, getClientIdBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .c(2, getUserNameBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .c(3, getPasswordBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .j(4, netType_.getNumber());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                        .c(5, getSdkVersionBytes());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Java serialization is delegated to the superclass replacement object rather than this
         * class's fields.
         */
        @Override
        protected final Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        public static final bb_2<ConnectPayload>
                PARSER = new AbstractParser<ConnectPayload>() {
            // Builds the message without checking required fields. Callers that need a complete
            // message must check isInitialized.
            public ConnectPayload parsePartialFrom(
                    com.google.protobuf.h_2 input,
                    al_2 extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ConnectPayload(input, extensionRegistry);
            }
        };

        @Override
        public final bb_2<ConnectPayload> getParserForType() {
            return PARSER;
        }


        @Override
        public final Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public final Builder
        toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected final Builder newBuilderForType(
                GeneratedMessage.b_2 parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        public static final class Builder extends
                GeneratedMessage.a_2
                implements ConnectPayloadOrBuilder {

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.b_2 parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public static final Descriptors.a_2 getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor;
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_fieldAccessorTable
                        .a(
                                ConnectPayload.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                // No nested message fields, so there are no field builders to create.
                if (ConnectPayload.alwaysUseFieldBuilders) {
                }
            }

            /**
             * Resets all five fields to the same defaults as initFields and clears every presence
             * bit. Afterwards build() throws until clientId, userName and password are set again.
             */
            @Override
            public final Builder clear() {
                super.clear();
                clientId_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                userName_ = "";
                bitField0_ = (bitField0_ & ~0x00000002);
                password_ = "";
                bitField0_ = (bitField0_ & ~0x00000004);
                netType_ = NetType.NET_UNKNOWN;
                bitField0_ = (bitField0_ & ~0x00000008);
                sdkVersion_ = "";
                bitField0_ = (bitField0_ & ~0x00000010);
                return this;
            }

            /**
             * Copies through buildPartial, so cloning a builder with missing required fields does
             * not throw.
             */
            @Override
            public final Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            @Override
            public final Descriptors.a_2 getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor;
            }

            @Override
            public final ConnectPayload getDefaultInstanceForType() {
                return ConnectPayload.getDefaultInstance();
            }

            /**
             * Throws when clientId, userName or password has no bit set. Use buildPartial to get
             * an incomplete message.
             */
            @Override
            public final ConnectPayload build() {
                ConnectPayload result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public final ConnectPayload buildPartial() {
                ConnectPayload result = new ConnectPayload(this);
                // Every value is copied whether or not its bit is set; only the copied bits decide
                // presence in the result. Builder bits map one-to-one onto the message bits.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.clientId_ = clientId_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.userName_ = userName_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.password_ = password_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.netType_ = netType_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.sdkVersion_ = sdkVersion_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            @Override
            public final Builder mergeFrom(ax_2 other) {
                // A ConnectPayload is merged field by field; any other message type goes through
                // the superclass merge.
                if (other instanceof ConnectPayload) {
                    return mergeFrom((ConnectPayload) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public final Builder mergeFrom(ConnectPayload other) {
                // The default instance has no bits set, so merging it changes nothing.
                if (other == ConnectPayload.getDefaultInstance()) {
                    return this;
                }
                // Only fields present in other overwrite this builder. Absent ones leave the
                // current values and bits as they are. The stored object is copied as is, whether
                // String or bytes.
                if (other.hasClientId()) {
                    bitField0_ |= 0x00000001;
                    clientId_ = other.clientId_;
                    onChanged();
                }
                if (other.hasUserName()) {
                    bitField0_ |= 0x00000002;
                    userName_ = other.userName_;
                    onChanged();
                }
                if (other.hasPassword()) {
                    bitField0_ |= 0x00000004;
                    password_ = other.password_;
                    onChanged();
                }
                if (other.hasNetType()) {
                    // Goes through setNetType, which sets bit 0x08 and calls onChanged just like
                    // the other branches.
                    setNetType(other.getNetType());
                }
                if (other.hasSdkVersion()) {
                    bitField0_ |= 0x00000010;
                    sdkVersion_ = other.sdkVersion_;
                    onChanged();
                }
                // Unknown fields from other are merged with these, not substituted for them.
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed on each call, unlike the message's cached check, because builder fields
             * keep changing.
             */
            @Override
            public final boolean isInitialized() {
                if (!hasClientId()) {
                    return false;
                }
                if (!hasUserName()) {
                    return false;
                }
                if (!hasPassword()) {
                    return false;
                }
                return true;
            }

            @Override
            public final Builder mergeFrom(
                    com.google.protobuf.h_2 input,
                    al_2 extensionRegistry)
                    throws IOException {
                ConnectPayload parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // If parsing fails partway, the fields read so far are still merged by the
                    // finally block before the exception propagates, so the builder keeps the
                    // partial data.
                    parsedMessage = (ConnectPayload) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private int bitField0_;
            // required string clientId = 1;
            private Object clientId_ = "";

            @Override
            public final boolean hasClientId() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            @Override
            public final String getClientId() {
                Object ref = clientId_;
                if (!(ref instanceof String)) {
                    String s = ((com.google.protobuf.g_2) ref).h();
                    // Unlike the message getter, the builder always keeps the decoded string, so a
                    // later getClientIdBytes encodes from this string instead of returning the
                    // stored bytes.
                    clientId_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public final Builder setClientId(
                    String value) {
                // Null is rejected; use clearClientId to unset the field. Setting "" still sets
                // the bit, so hasClientId() becomes true and the empty string is written.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                clientId_ = value;
                onChanged();
                return this;
            }

            @Override
            public final com.google.protobuf.g_2
            getClientIdBytes() {
                Object ref = clientId_;
                if (ref instanceof String) {
                    com.google.protobuf.g_2 b =
                            com.google.protobuf.g_2.a(
                                    (String) ref);
                    clientId_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.g_2) ref;
                }
            }

            /**
             * Stores the bytes as given; they are decoded only when getClientId is called.
             */
            public final Builder setClientIdBytes(
                    com.google.protobuf.g_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                clientId_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears the bit and restores the default instance's value.
             */
            public final Builder clearClientId() {
                bitField0_ = (bitField0_ & ~0x00000001);
                clientId_ = getDefaultInstance().getClientId();
                onChanged();
                return this;
            }

            // required string userName = 2;
            private Object userName_ = "";

            @Override
            public final boolean hasUserName() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            @Override
            public final String getUserName() {
                Object ref = userName_;
                if (!(ref instanceof String)) {
                    String s = ((com.google.protobuf.g_2) ref).h();
                    // As in the builder's getClientId, the decoded string always replaces the
                    // stored bytes.
                    userName_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * Null is rejected. An empty string still marks the field present.
             */
            public final Builder setUserName(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                userName_ = value;
                onChanged();
                return this;
            }

            @Override
            public final com.google.protobuf.g_2
            getUserNameBytes() {
                Object ref = userName_;
                if (ref instanceof String) {
                    com.google.protobuf.g_2 b =
                            com.google.protobuf.g_2.a(
                                    (String) ref);
                    userName_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.g_2) ref;
                }
            }

            public final Builder setUserNameBytes(
                    com.google.protobuf.g_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                userName_ = value;
                onChanged();
                return this;
            }

            public final Builder clearUserName() {
                bitField0_ = (bitField0_ & ~0x00000002);
                userName_ = getDefaultInstance().getUserName();
                onChanged();
                return this;
            }

            // required string password = 3;
            private Object password_ = "";

            @Override
            public final boolean hasPassword() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            @Override
            public final String getPassword() {
                Object ref = password_;
                if (!(ref instanceof String)) {
                    String s = ((com.google.protobuf.g_2) ref).h();
                    password_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * Null is rejected. An empty string still marks the field present.
             */
            public final Builder setPassword(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                password_ = value;
                onChanged();
                return this;
            }

            @Override
            public final com.google.protobuf.g_2
            getPasswordBytes() {
                Object ref = password_;
                if (ref instanceof String) {
                    com.google.protobuf.g_2 b =
                            com.google.protobuf.g_2.a(
                                    (String) ref);
                    password_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.g_2) ref;
                }
            }

            public final Builder setPasswordBytes(
                    com.google.protobuf.g_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                password_ = value;
                onChanged();
                return this;
            }

            public final Builder clearPassword() {
                bitField0_ = (bitField0_ & ~0x00000004);
                password_ = getDefaultInstance().getPassword();
                onChanged();
                return this;
            }

            // optional .com.vivo.push.core.proto.NetType netType = 4;
            private NetType netType_ = NetType.NET_UNKNOWN;

            @Override
            public final boolean hasNetType() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }

            @Override
            public final NetType getNetType() {
                return netType_;
            }

            /**
             * Null is rejected; use clearNetType to unset. Setting NET_UNKNOWN still sets bit
             * 0x08, so the value is written.
             */
            public final Builder setNetType(NetType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                netType_ = value;
                onChanged();
                return this;
            }

            /**
             * Resets to NET_UNKNOWN directly rather than reading it from the default instance.
             */
            public final Builder clearNetType() {
                bitField0_ = (bitField0_ & ~0x00000008);
                netType_ = NetType.NET_UNKNOWN;
                onChanged();
                return this;
            }

            // optional string sdkVersion = 5;
            private Object sdkVersion_ = "";

            @Override
            public final boolean hasSdkVersion() {
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }

            @Override
            public final String getSdkVersion() {
                Object ref = sdkVersion_;
                if (!(ref instanceof String)) {
                    String s = ((com.google.protobuf.g_2) ref).h();
                    sdkVersion_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * Null is rejected. An empty string still marks the optional field present and
             * written.
             */
            public final Builder setSdkVersion(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                sdkVersion_ = value;
                onChanged();
                return this;
            }

            @Override
            public final com.google.protobuf.g_2
            getSdkVersionBytes() {
                Object ref = sdkVersion_;
                if (ref instanceof String) {
                    com.google.protobuf.g_2 b =
                            com.google.protobuf.g_2.a(
                                    (String) ref);
                    sdkVersion_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.g_2) ref;
                }
            }

            public final Builder setSdkVersionBytes(
                    com.google.protobuf.g_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                sdkVersion_ = value;
                onChanged();
                return this;
            }

            public final Builder clearSdkVersion() {
                bitField0_ = (bitField0_ & ~0x00000010);
                sdkVersion_ = getDefaultInstance().getSdkVersion();
                onChanged();
                return this;
            }

        }

    }

    public interface PubAckPayloadOrBuilder extends ba_2 {
        PubAckType getAckType();

        boolean hasAckType();
    }

    public interface UnSubAckPayloadOrBuilder extends ba_2 {
        SubReturnCode getReturnCode(int index);

        int getReturnCodeCount();

        List<SubReturnCode> getReturnCodeList();
    }

    public interface UnSubscribeTopicOrBuilder extends ba_2 {
        String getAppKey();

        com.google.protobuf.g_2 getAppKeyBytes();

        String getTopicName();

        com.google.protobuf.g_2 getTopicNameBytes();

        boolean hasAppKey();

        boolean hasTopicName();
    }

}
