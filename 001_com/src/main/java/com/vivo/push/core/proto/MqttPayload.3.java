package com.vivo.push.core.proto;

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

public final class MqttPayload {
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_UnSubscribeTopic_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_UnSubscribeTopic_fieldAccessorTable;

    /**
     * Message with a required topic name (field 1) and an optional app key (field 2). Each string
     * field holds either a String or a g_2 value and may be swapped between the two forms by the
     * getters, so the field's type is not fixed after construction.
     */
    public static final class UnSubscribeTopic extends GeneratedMessage implements UnSubscribeTopicOrBuilder {
        public static final int APP_KEY_FIELD_NUMBER = 2;
        public static final int TOPIC_NAME_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0;
        /**
         * Presence bits: 1 marks topicName_ as set and 2 marks appKey_. A field can hold "" and
         * still be set, so the bit, not the value, decides whether it is written.
         */
        private int bitField0_;
        private Object appKey_;
        /**
         * Cached result of isInitialized: -1 means not yet computed, 0 false, 1 true.
         */
        private byte memoizedIsInitialized;
        /**
         * Cached byte count, -1 until getSerializedSize first runs. The message is not changed
         * after construction, so the cache never goes stale.
         */
        private int memoizedSerializedSize;
        private Object topicName_;
        private final bt_2 unknownFields;
        public static final bb_2<UnSubscribeTopic> PARSER = new MqttPayload$UnSubscribeTopic$1();
        /**
         * PARSER is declared above this line so it already exists when the default instance is
         * built during static initialisation.
         */
        private static final UnSubscribeTopic defaultInstance = new UnSubscribeTopic(true);

        static {
            // The default instance is built without running initFields, so the fields are set
            // here. Without this its getters would see null instead of "".
            defaultInstance.initFields();
        }

        public static UnSubscribeTopic getDefaultInstance() {
            return defaultInstance;
        }

        private UnSubscribeTopic(GeneratedMessage.a_2<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private UnSubscribeTopic(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = bt_2.b();
        }

        @Override
        public final UnSubscribeTopic getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final bt_2 getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Reads fields until tag 0 or until parseUnknownField returns false. Repeated fields
         * overwrite earlier values, so the last occurrence wins.
         */
        private UnSubscribeTopic(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            // Starts both fields at "" so an absent field reads as empty, with its presence bit
            // left clear.
            initFields();
            boolean done = false;
            bt_2.a_2 unknownFieldsBuilder = bt_2.a();
            try {
                while (!done) {
                    int tag = input.a();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // 10 is (1 << 3) | 2, the protobuf tag for field 1 sent as
                        // length-delimited bytes.
                        case 10:
                            this.bitField0_ |= 1;
                            this.topicName_ = input.n();
                            break;
                        // 18 is (2 << 3) | 2, field 2 as length-delimited bytes.
                        case 18:
                            this.bitField0_ |= 2;
                            this.appKey_ = input.n();
                            break;
                        default:
                            if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                                done = true;
                                break;
                            } else {
                                break;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The exception carries this partly filled message, so callers can recover the
                // fields read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so even an unfinished message attached to an
                // exception has its unknown fields set.
                this.unknownFields = unknownFieldsBuilder.a();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.a_2 getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_descriptor;
        }

        @Override
        protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_fieldAccessorTable.a(UnSubscribeTopic.class, Builder.class);
        }

        @Override
        public final bb_2<UnSubscribeTopic> getParserForType() {
            return PARSER;
        }

        @Override
        public final boolean hasTopicName() {
            return (this.bitField0_ & 1) == 1;
        }

        @Override
        public final String getTopicName() {
            Object ref = this.topicName_;
            if (ref instanceof String) {
                return (String) ref;
            }
            // Decodes the stored bytes. The String is cached only when bs.i() holds; otherwise the
            // bytes are kept and decoded again on each call.
            com.google.protobuf.g_2 bs = (com.google.protobuf.g_2) ref;
            String s = bs.h();
            if (bs.i()) {
                this.topicName_ = s;
            }
            return s;
        }

        @Override
        public final com.google.protobuf.g_2 getTopicNameBytes() {
            Object ref = this.topicName_;
            if (ref instanceof String) {
                com.google.protobuf.g_2 b = com.google.protobuf.g_2.a((String) ref);
                this.topicName_ = b;
                return b;
            }
            return (com.google.protobuf.g_2) ref;
        }

        @Override
        public final boolean hasAppKey() {
            return (this.bitField0_ & 2) == 2;
        }

        @Override
        public final String getAppKey() {
            Object ref = this.appKey_;
            if (ref instanceof String) {
                return (String) ref;
            }
            com.google.protobuf.g_2 bs = (com.google.protobuf.g_2) ref;
            String s = bs.h();
            if (bs.i()) {
                this.appKey_ = s;
            }
            return s;
        }

        @Override
        public final com.google.protobuf.g_2 getAppKeyBytes() {
            Object ref = this.appKey_;
            if (ref instanceof String) {
                com.google.protobuf.g_2 b = com.google.protobuf.g_2.a((String) ref);
                this.appKey_ = b;
                return b;
            }
            return (com.google.protobuf.g_2) ref;
        }

        private void initFields() {
            this.topicName_ = "";
            this.appKey_ = "";
        }

        /**
         * Only topicName is required. An empty input parses into a message that fails this check.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }
            if (!hasTopicName()) {
                this.memoizedIsInitialized = 0;
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public final void writeTo(CodedOutputStream output) throws IOException {
            // Fills the size cache before writing. This also replaces String fields with their
            // byte form, so the writes below encode nothing again.
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.a(1, getTopicNameBytes());
            }
            if ((this.bitField0_ & 2) == 2) {
                output.a(2, getAppKeyBytes());
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public final int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            // Only fields whose presence bit is set count. A set field holding "" still adds its
            // tag and a zero length.
            if ((this.bitField0_ & 1) == 1) {
                size2 = 0 + CodedOutputStream.c(1, getTopicNameBytes());
            }
            if ((this.bitField0_ & 2) == 2) {
                size2 += CodedOutputStream.c(2, getAppKeyBytes());
            }
            int size3 = size2 + getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size3;
            return size3;
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static UnSubscribeTopic parseFrom(com.google.protobuf.g_2 data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubscribeTopic parseFrom(com.google.protobuf.g_2 data, al_2 extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UnSubscribeTopic parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubscribeTopic parseFrom(byte[] data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UnSubscribeTopic parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UnSubscribeTopic parseFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static UnSubscribeTopic parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static UnSubscribeTopic parseDelimitedFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static UnSubscribeTopic parseFrom(com.google.protobuf.h_2 input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UnSubscribeTopic parseFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        @Override
        public final Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public final Builder toBuilder() {
            return newBuilder(this);
        }

        public static Builder newBuilder(UnSubscribeTopic prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        protected final Builder newBuilderForType(GeneratedMessage.b_2 parent) {
            return new Builder(parent);
        }

        /**
         * Mutable counterpart of the message. Its own presence bits follow the same 1/2 layout,
         * and build() enforces the required topic name.
         */
        public static final class Builder extends GeneratedMessage.a_2 implements UnSubscribeTopicOrBuilder {
            private int bitField0_;
            private Object topicName_ = "";
            private Object appKey_ = "";

            @Override
            public final com.google.protobuf.b_2.a_2 clone_2() {
                return clone();
            }

            public static final Descriptors.a_2 getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_descriptor;
            }

            @Override
            protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_fieldAccessorTable.a(UnSubscribeTopic.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.b_2 parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                boolean z = UnSubscribeTopic.alwaysUseFieldBuilders;
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public final Builder clear() {
                super.clear();
                this.topicName_ = "";
                // -2 is ~1 and clears only the topic-name bit. -3 below is ~2 and clears only the
                // app-key bit.
                this.bitField0_ &= -2;
                this.appKey_ = "";
                this.bitField0_ &= -3;
                return this;
            }

            @Override
            public final Builder clone() {
                // Goes through buildPartial, so cloning works even while the required topic name
                // is unset.
                return create().mergeFrom(buildPartial());
            }

            @Override
            public final Descriptors.a_2 getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_descriptor;
            }

            @Override
            public final UnSubscribeTopic getDefaultInstanceForType() {
                return UnSubscribeTopic.getDefaultInstance();
            }

            @Override
            public final UnSubscribeTopic build() {
                UnSubscribeTopic result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                // Throws rather than return a message without a topic name; use buildPartial to
                // get one anyway.
                throw newUninitializedMessageException(result);
            }

            @Override
            public final UnSubscribeTopic buildPartial() {
                UnSubscribeTopic result = new UnSubscribeTopic(this);
                int from_bitField02 = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField02 & 1) == 1) {
                    to_bitField0_ = 0 | 1;
                }
                // Values are copied whether or not their bit is set. A cleared field carries ""
                // but stays marked absent.
                result.topicName_ = this.topicName_;
                if ((from_bitField02 & 2) == 2) {
                    to_bitField0_ |= 2;
                }
                result.appKey_ = this.appKey_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            @Override
            public final Builder mergeFrom(ax_2 o) {
                if (o instanceof UnSubscribeTopic) {
                    return mergeFrom((UnSubscribeTopic) o);
                }
                super.mergeFrom(o);
                return this;
            }

            public final Builder mergeFrom(UnSubscribeTopic other) {
                // Merging the default instance changes nothing, so it returns at once.
                if (other == UnSubscribeTopic.getDefaultInstance()) {
                    return this;
                }
                // Only fields set in the other message overwrite this builder. Unset ones leave
                // the current values alone.
                if (other.hasTopicName()) {
                    this.bitField0_ |= 1;
                    this.topicName_ = other.topicName_;
                    onChanged();
                }
                if (other.hasAppKey()) {
                    this.bitField0_ |= 2;
                    this.appKey_ = other.appKey_;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            @Override
            public final boolean isInitialized() {
                if (!hasTopicName()) {
                    return false;
                }
                return true;
            }

            @Override
            public final Builder mergeFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
                UnSubscribeTopic parsedMessage = null;
                try {
                    try {
                        // A null result merges nothing and leaves the builder as it was.
                        UnSubscribeTopic parsedMessage2 = UnSubscribeTopic.PARSER.parsePartialFrom(input, extensionRegistry);
                        if (parsedMessage2 != null) {
                            mergeFrom(parsedMessage2);
                        }
                        return this;
                    } catch (InvalidProtocolBufferException e) {
                        // keep whatever was parsed before the failure
                        parsedMessage = (UnSubscribeTopic) e.getUnfinishedMessage();
                        throw e;
                    }
                } catch (Throwable th) {
                    // Merges the fields read before a parse failure, then rethrows. The builder
                    // therefore keeps partial data even though the call failed.
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                    throw th;
                }
            }

            @Override
            public final boolean hasTopicName() {
                return (this.bitField0_ & 1) == 1;
            }

            @Override
            public final String getTopicName() {
                Object ref = this.topicName_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                // Unlike the message getter, this always caches the decoded String.
                String s = ((com.google.protobuf.g_2) ref).h();
                this.topicName_ = s;
                return s;
            }

            public final Builder setTopicName(String value) {
                // Rejects null before touching the presence bit, so a failed call leaves the
                // builder unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.topicName_ = value;
                onChanged();
                return this;
            }

            @Override
            public final com.google.protobuf.g_2 getTopicNameBytes() {
                Object ref = this.topicName_;
                if (ref instanceof String) {
                    com.google.protobuf.g_2 b = com.google.protobuf.g_2.a((String) ref);
                    this.topicName_ = b;
                    return b;
                }
                return (com.google.protobuf.g_2) ref;
            }

            public final Builder setTopicNameBytes(com.google.protobuf.g_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.topicName_ = value;
                onChanged();
                return this;
            }

            public final Builder clearTopicName() {
                this.bitField0_ &= -2;
                // Restores "" from the default instance and clears the presence bit, so the field
                // is no longer written.
                this.topicName_ = UnSubscribeTopic.getDefaultInstance().getTopicName();
                onChanged();
                return this;
            }

            @Override
            public final boolean hasAppKey() {
                return (this.bitField0_ & 2) == 2;
            }

            @Override
            public final String getAppKey() {
                Object ref = this.appKey_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                String s = ((com.google.protobuf.g_2) ref).h();
                this.appKey_ = s;
                return s;
            }

            public final Builder setAppKey(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.appKey_ = value;
                onChanged();
                return this;
            }

            @Override
            public final com.google.protobuf.g_2 getAppKeyBytes() {
                Object ref = this.appKey_;
                if (ref instanceof String) {
                    com.google.protobuf.g_2 b = com.google.protobuf.g_2.a((String) ref);
                    this.appKey_ = b;
                    return b;
                }
                return (com.google.protobuf.g_2) ref;
            }

            public final Builder setAppKeyBytes(com.google.protobuf.g_2 value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.appKey_ = value;
                onChanged();
                return this;
            }

            public final Builder clearAppKey() {
                this.bitField0_ &= -3;
                // Same as clearTopicName, but for the optional app key (bit 2).
                this.appKey_ = UnSubscribeTopic.getDefaultInstance().getAppKey();
                onChanged();
                return this;
            }
        }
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
