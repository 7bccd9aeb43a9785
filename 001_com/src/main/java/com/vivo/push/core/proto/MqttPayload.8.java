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
import com.google.protobuf.bt_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Holder for the two payload message types; the static descriptor fields are read by getDescriptor
 * and the accessor-table lookups, which return whatever those fields hold at call time.
 */
public final class MqttPayload {
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_ConnAckPayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_ConnAckPayload_fieldAccessorTable;
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor;

    public interface ConnAckPayloadOrBuilder extends ba_2 {
        long getKeepAliveTime();

        String getSignature();

        com.google.protobuf.g_2 getSignatureBytes();

        boolean hasKeepAliveTime();

        boolean hasSignature();
    }

    public interface ConnectPayloadOrBuilder extends ba_2 {
        String getClientId();

        com.google.protobuf.g_2 getClientIdBytes();

        NetType getNetType();

        String getPassword();

        com.google.protobuf.g_2 getPasswordBytes();

        String getSdkVersion();

        com.google.protobuf.g_2 getSdkVersionBytes();

        String getUserName();

        com.google.protobuf.g_2 getUserNameBytes();

        boolean hasClientId();

        boolean hasNetType();

        boolean hasPassword();

        boolean hasSdkVersion();

        boolean hasUserName();
    }

    /**
     * Immutable message with two proto2 fields. Both are required: isInitialized and build reject
     * a payload missing either one, but parsing and buildPartial accept it.
     */
    public static final class ConnAckPayload extends GeneratedMessage implements ConnAckPayloadOrBuilder {
        /**
         * parsePartialFrom does not check required fields; the parseFrom helpers on the parser
         * decide whether a missing field is an error.
         */
        public static final bb_2<ConnAckPayload> PARSER = new AbstractParser<ConnAckPayload>() {
            @Override
            public ConnAckPayload parsePartialFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
                return new ConnAckPayload(input, extensionRegistry);
            }
        };
        /**
         * Built with the noInit constructor, so its fields stay unset until the static block below
         * runs initFields. PARSER and defaultInstance are initialised before that block, in
         * declaration order.
         */
        private static final ConnAckPayload defaultInstance = new ConnAckPayload(true);
        private static final long serialVersionUID = 0;
        /**
         * Presence bits: 1 means keepAliveTime was set, 2 means signature was set. Field values
         * alone cannot show presence, because 0 and the default signature are valid values.
         */
        private int bitField0_;
        public static final int KEEP_ALIVE_TIME_FIELD_NUMBER = 1;
        private long keepAliveTime_;
        public static final int SIGNATURE_FIELD_NUMBER = 2;
        /**
         * Holds either a String or a g_2. Both getters accept either form and may swap the stored
         * form.
         */
        private Object signature_;
        /**
         * Tri-state cache: -1 not computed yet, 0 false, 1 true.
         */
        private byte memoizedIsInitialized;
        /**
         * -1 means the size has not been computed. The cache is never cleared, which is only
         * correct because the message does not change after construction.
         */
        private int memoizedSerializedSize;
        private final bt_2 unknownFields;

        static {
            defaultInstance.initFields();
        }

        private ConnAckPayload(GeneratedMessage.a_2<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Skips initFields so that creating the default instance in a static initializer does not
         * depend on other statics.
         */
        private ConnAckPayload(boolean noInit) {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = bt_2.b();
        }

        public static ConnAckPayload getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final ConnAckPayload getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final bt_2 getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Reads fields until tag 0 or until parseUnknownField returns false. A repeated tag
         * overwrites the earlier value, so the last occurrence wins.
         */
        private ConnAckPayload(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            initFields();
            bt_2.a_2 unknownFields = bt_2.a();
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.a();
                    // Tag 0 marks the end of the input.
                    if (tag == 0) {
                        done = true;
                    } else if (tag == 8) {
                        // Tag 8 is field 1 with wire type 0 (varint): (1 << 3) | 0.
                        this.bitField0_ |= 1;
                        this.keepAliveTime_ = input.f();
                    } else if (tag == 18) {
                        // Tag 18 is field 2 with wire type 2 (length-delimited): (2 << 3) | 2.
                        this.bitField0_ |= 2;
                        this.signature_ = input.n();
                    } else if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message so callers can still recover the fields read
                // before the error.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                // Other I/O errors are rethrown as the protobuf exception type, keeping the
                // partial message attached.
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs even on failure, so unknownFields is always assigned before the final field
                // is left.
                this.unknownFields = unknownFields.a();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.a_2 getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_descriptor;
        }

        @Override
        protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_fieldAccessorTable.a(ConnAckPayload.class, Builder.class);
        }

        @Override
        public final bb_2<ConnAckPayload> getParserForType() {
            return PARSER;
        }

        @Override
        public final boolean hasKeepAliveTime() {
            return (this.bitField0_ & 1) == 1;
        }

        @Override
        public final long getKeepAliveTime() {
            return this.keepAliveTime_;
        }

        @Override
        public final boolean hasSignature() {
            return (this.bitField0_ & 2) == 2;
        }

        @Override
        public final String getSignature() {
            Object ref = this.signature_;
            if (ref instanceof String) {
                return (String) ref;
            }
            com.google.protobuf.g_2 bs = (com.google.protobuf.g_2) ref;
            String s = bs.h();
            // The converted String is stored back only when bs.i() is true; otherwise every call
            // converts again.
            if (bs.i()) {
                this.signature_ = s;
            }
            return s;
        }

        @Override
        public final com.google.protobuf.g_2 getSignatureBytes() {
            Object ref = this.signature_;
            if (!(ref instanceof String)) {
                return (com.google.protobuf.g_2) ref;
            }
            // Replaces the cached String with the g_2 form, so later writes reuse it without
            // converting again.
            com.google.protobuf.g_2 b = com.google.protobuf.g_2.a((String) ref);
            this.signature_ = b;
            return b;
        }

        private void initFields() {
            this.keepAliveTime_ = 0;
            this.signature_ = "";
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != (byte) -1) {
                if (isInitialized == (byte) 1) {
                    return true;
                }
                return false;
            } else if (!hasKeepAliveTime()) {
                this.memoizedIsInitialized = (byte) 0;
                return false;
            } else if (hasSignature()) {
                this.memoizedIsInitialized = (byte) 1;
                return true;
            } else {
                this.memoizedIsInitialized = (byte) 0;
                return false;
            }
        }

        @Override
        public final void writeTo(CodedOutputStream output) throws IOException {
            // Called only to fill memoizedSerializedSize before writing; its return value is not
            // used.
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.a(1, this.keepAliveTime_);
            }
            if ((this.bitField0_ & 2) == 2) {
                output.a(2, getSignatureBytes());
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public final int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                // Adds 0 to nothing: keepAliveTime is the first field counted, so size always
                // starts from zero here.
                size = 0 + CodedOutputStream.f(1, this.keepAliveTime_);
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.c(2, getSignatureBytes());
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static ConnAckPayload parseFrom(com.google.protobuf.g_2 data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConnAckPayload parseFrom(com.google.protobuf.g_2 data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConnAckPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConnAckPayload parseFrom(byte[] data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConnAckPayload parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ConnAckPayload parseFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Expects a length prefix before the message bytes, unlike parseFrom, which consumes the
         * whole input.
         */
        public static ConnAckPayload parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ConnAckPayload parseDelimitedFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ConnAckPayload parseFrom(com.google.protobuf.h_2 input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ConnAckPayload parseFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public final Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies only the fields marked present in prototype, plus its unknown fields.
         */
        public static Builder newBuilder(ConnAckPayload prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public final Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected final Builder newBuilderForType(com.google.protobuf.GeneratedMessage.b_2 parent) {
            return new Builder(parent);
        }

        /**
         * Mutable counterpart. It uses the same presence-bit layout as the message, and its
         * signature_ also holds either a String or a g_2.
         */
        public static final class Builder extends GeneratedMessage.a_2 implements ConnAckPayloadOrBuilder {
            private int bitField0_;
            private long keepAliveTime_;
            private Object signature_ = "";

            @Override
            public final com.google.protobuf.b_2.a_2 clone_2() {
                return clone();
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.b_2 parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public static final Descriptors.a_2 getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_descriptor;
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_fieldAccessorTable.a(ConnAckPayload.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                // Scalar fields only, so no nested field builders are created.
                boolean useFieldBuilders = ConnAckPayload.alwaysUseFieldBuilders;
            }

            @Override
            public final Builder clear() {
                super.clear();
                this.keepAliveTime_ = 0;
                // Clears the presence bit as well as the value, so hasKeepAliveTime is false
                // afterwards instead of reporting a set 0.
                this.bitField0_ &= ~1;
                this.signature_ = "";
                this.bitField0_ &= ~2;
                return this;
            }

            @Override
            public final Builder clone() {
                // Clone goes through buildPartial, so it works even when required fields are
                // missing.
                return create().mergeFrom(buildPartial());
            }

            @Override
            public final Descriptors.a_2 getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_descriptor;
            }

            @Override
            public final ConnAckPayload getDefaultInstanceForType() {
                return ConnAckPayload.getDefaultInstance();
            }

            @Override
            public final ConnAckPayload build() {
                // The only build path that enforces the required fields. buildPartial returns
                // incomplete messages.
                ConnAckPayload result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public final ConnAckPayload buildPartial() {
                ConnAckPayload result = new ConnAckPayload(this);
                int fromBitField0_ = this.bitField0_;
                int toBitField0_ = 0;
                if ((fromBitField0_ & 1) == 1) {
                    toBitField0_ |= 1;
                }
                // Values are copied whether or not their bit is set; only toBitField0_ decides
                // what has* reports and what is written out.
                result.keepAliveTime_ = this.keepAliveTime_;
                if ((fromBitField0_ & 2) == 2) {
                    toBitField0_ |= 2;
                }
                // The reference is shared rather than converted. Either form is valid in the
                // message.
                result.signature_ = this.signature_;
                result.bitField0_ = toBitField0_;
                onBuilt();
                return result;
            }

            @Override
            public final Builder mergeFrom(ax_2 other) {
                if (other instanceof ConnAckPayload) {
                    return mergeFrom((ConnAckPayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public final Builder mergeFrom(ConnAckPayload other) {
                // Merging the default instance changes nothing, so it returns early without
                // marking the builder changed.
                if (other == ConnAckPayload.getDefaultInstance()) {
                    return this;
                }
                if (other.hasKeepAliveTime()) {
                    setKeepAliveTime(other.getKeepAliveTime());
                }
                if (other.hasSignature()) {
                    // Copies the raw stored form, String or g_2, without converting it.
                    this.bitField0_ |= 2;
                    this.signature_ = other.signature_;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // Same rule as the message's isInitialized, but not memoized, since builder state
                // changes.
                if (!hasKeepAliveTime()) {
                    return false;
                }
                if (!hasSignature()) {
                    return false;
                }
                return true;
            }

            @Override
            public final Builder mergeFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
                ConnAckPayload parsedMessage = null;
                try {
                    // Parses the whole input into a temporary message, then merges it, so only
                    // fields present in the input overwrite builder state.
                    parsedMessage = ConnAckPayload.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ConnAckPayload) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    // Runs on failure too: fields read before a parse error are merged into the
                    // builder before the exception propagates.
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override
            public final boolean hasKeepAliveTime() {
                return (this.bitField0_ & 1) == 1;
            }

            @Override
            public final long getKeepAliveTime() {
                return this.keepAliveTime_;
            }

            public final Builder setKeepAliveTime(long value) {
                // Sets the bit even for 0, so an explicit 0 still counts as present and is
                // serialised.
                this.bitField0_ |= 1;
                this.keepAliveTime_ = value;
                onChanged();
                return this;
            }

            public final Builder clearKeepAliveTime() {
                this.bitField0_ &= ~1;
                this.keepAliveTime_ = 0;
                onChanged();
                return this;
            }

            @Override
            public final boolean hasSignature() {
                return (this.bitField0_ & 2) == 2;
            }

            @Override
            public final String getSignature() {
                // Unlike the message's getter, this one always stores the converted String,
                // whatever the content.
                Object ref = this.signature_;
                if (!(ref instanceof String)) {
                    String s = ((com.google.protobuf.g_2) ref).h();
                    this.signature_ = s;
                    return s;
                }
                return (String) ref;
            }

            public final Builder setSignature(String value) {
                // Null is rejected here, so signature_ in a builder is never null after a set.
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.signature_ = value;
                onChanged();
                return this;
            }

            @Override
            public final com.google.protobuf.g_2 getSignatureBytes() {
                Object ref = this.signature_;
                if (!(ref instanceof String)) {
                    return (com.google.protobuf.g_2) ref;
                }
                com.google.protobuf.g_2 b = com.google.protobuf.g_2.a((String) ref);
                this.signature_ = b;
                return b;
            }

            public final Builder setSignatureBytes(com.google.protobuf.g_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.signature_ = value;
                onChanged();
                return this;
            }

            public final Builder clearSignature() {
                this.bitField0_ &= ~2;
                // Resets to the default instance's value rather than to a literal, keeping clear
                // and default in step.
                this.signature_ = ConnAckPayload.getDefaultInstance().getSignature();
                onChanged();
                return this;
            }
        }
    }

    /**
     * Message with five optional fields. Field numbers follow the constants below, not the
     * declaration order.
     */
    public static final class ConnectPayload extends GeneratedMessage implements ConnectPayloadOrBuilder {
        public static final bb_2<ConnectPayload> PARSER = new AbstractParser<ConnectPayload>() {
            @Override
            public ConnectPayload parsePartialFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
                return new ConnectPayload(input, extensionRegistry);
            }
        };
        /**
         * Same static-initialisation order as ConnAckPayload: the instance is built first, and the
         * static block fills its fields.
         */
        private static final ConnectPayload defaultInstance = new ConnectPayload(true);
        private static final long serialVersionUID = 0;
        /**
         * Presence bits follow field-number order: 1 clientId, 2 userName, 4 password, 8 netType,
         * 16 sdkVersion.
         */
        private int bitField0_;
        public static final int CLIENT_ID_FIELD_NUMBER = 1;
        private Object clientId_;
        /**
         * netType is field 4 even though password, field 3, is declared after it.
         */
        public static final int NET_TYPE_FIELD_NUMBER = 4;
        private NetType netType_;
        public static final int PASSWORD_FIELD_NUMBER = 3;
        private Object password_;
        public static final int SDK_VERSION_FIELD_NUMBER = 5;
        private Object sdkVersion_;
        public static final int USER_NAME_FIELD_NUMBER = 2;
        private Object userName_;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        private final bt_2 unknownFields;

        static {
            defaultInstance.initFields();
        }

        private ConnectPayload(GeneratedMessage.a_2<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private ConnectPayload(boolean noInit) {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = bt_2.b();
        }

        public static ConnectPayload getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final ConnectPayload getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final bt_2 getUnknownFields() {
            return this.unknownFields;
        }

        private ConnectPayload(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            initFields();
            bt_2.a_2 unknownFields = bt_2.a();
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.a();
                    // Tag 0 marks the end of the input.
                    if (tag == 0) {
                        done = true;
                    } else if (tag == 10) {
                        // Tag 10 is field 1, length-delimited: (1 << 3) | 2.
                        this.bitField0_ |= 1;
                        this.clientId_ = input.n();
                    } else if (tag == 18) {
                        this.bitField0_ |= 2;
                        // Tag 18 is field 2, length-delimited: (2 << 3) | 2.
                        this.userName_ = input.n();
                    } else if (tag == 26) {
                        this.bitField0_ |= 4;
                        // Tag 26 is field 3, length-delimited: (3 << 3) | 2.
                        this.password_ = input.n();
                    } else if (tag == 32) {
                        // Tag 32 is field 4, varint: (4 << 3) | 0. The raw number is checked
                        // against NetType before it is stored.
                        int rawValue = input.r();
                        NetType value = NetType.valueOf(rawValue);
                        if (value == null) {
                            // Unknown enum values are kept as unknown varint fields.
                            unknownFields.a(4, rawValue);
                        } else {
                            // The presence bit is set only for a recognised value, so an
                            // unrecognised netType leaves hasNetType false.
                            this.bitField0_ |= 8;
                            this.netType_ = value;
                        }
                    } else if (tag == 42) {
                        // Tag 42 is field 5, length-delimited: (5 << 3) | 2.
                        this.bitField0_ |= 16;
                        this.sdkVersion_ = input.n();
                    } else if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.a();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.a_2 getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor;
        }

        public static ConnectPayload parseFrom(com.google.protobuf.g_2 data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConnectPayload parseFrom(com.google.protobuf.g_2 data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConnectPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConnectPayload parseFrom(byte[] data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConnectPayload parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ConnectPayload parseFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a length prefix first, as in ConnAckPayload.parseDelimitedFrom.
         */
        public static ConnectPayload parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ConnectPayload parseDelimitedFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ConnectPayload parseFrom(com.google.protobuf.h_2 input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ConnectPayload parseFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        /**
         * Copies the prototype's fields into a fresh builder; the prototype itself is not
         * modified.
         */
        public static Builder newBuilder(ConnectPayload prototype) {
            return newBuilder().mergeFrom(prototype);
        }
    }
}
