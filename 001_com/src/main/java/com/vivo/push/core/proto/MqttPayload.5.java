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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MqttPayload {
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_SubAckPayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_SubAckPayload_fieldAccessorTable;
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_SubscribeTopic_fieldAccessorTable;

    public interface SubAckPayloadOrBuilder extends ba_2 {
        SubReturnCode getReturnCode(int index);

        int getReturnCodeCount();

        List<SubReturnCode> getReturnCodeList();
    }

    public interface SubscribeTopicOrBuilder extends ba_2 {
        String getAppKey();

        com.google.protobuf.g_2 getAppKeyBytes();

        String getAppPkgname();

        com.google.protobuf.g_2 getAppPkgnameBytes();

        String getAppVersion();

        com.google.protobuf.g_2 getAppVersionBytes();

        String getSdkVersion();

        com.google.protobuf.g_2 getSdkVersionBytes();

        String getTopicName();

        com.google.protobuf.g_2 getTopicNameBytes();

        boolean hasAppKey();

        boolean hasAppPkgname();

        boolean hasAppVersion();

        boolean hasSdkVersion();

        boolean hasTopicName();
    }

    public static final class SubAckPayload extends GeneratedMessage implements SubAckPayloadOrBuilder {
        public static final bb_2<SubAckPayload> PARSER = new com.google.protobuf.c_2<SubAckPayload>() {
            @Override
            public final SubAckPayload parsePartialFrom(com.google.protobuf.h_2 codedInputStream, al_2 extensionRegistryLite) throws InvalidProtocolBufferException {
                return new SubAckPayload(codedInputStream, extensionRegistryLite);
            }
        };
        public static final int RETURN_CODE_FIELD_NUMBER = 1;
        private static final SubAckPayload defaultInstance = new SubAckPayload(true);
        private static final long serialVersionUID = 0L;
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private final bt_2 unknownFields;
        private List<SubReturnCode> returnCode_;

        static {
            defaultInstance.initFields();
        }

        private SubAckPayload(GeneratedMessage.a_2<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * The flag only selects this overload. It builds the default instance, whose fields are
         * filled by initFields in the static block.
         */
        private SubAckPayload(boolean noInit) {
            this.unknownFields = bt_2.b();
        }

        public static SubAckPayload getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final SubAckPayload getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final bt_2 getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.a_2 getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_descriptor;
        }

        /**
         * Dereferences the static accessor table, so that table must be set before
         * reflection-based access is used. The same holds for the descriptor returned by
         * getDescriptor.
         */
        @Override
        protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_fieldAccessorTable.a(SubAckPayload.class, Builder.class);
        }

        @Override
        public final bb_2<SubAckPayload> getParserForType() {
            return PARSER;
        }

        private SubAckPayload(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            initFields();
            bt_2.a_2 unknownFieldsBuilder = bt_2.a();
            boolean mutable_returnCode = false;
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.a();
                    if (tag == 0) {
                        done = true;
                    } else if (tag == 8) {
                        int rawValue2 = input.r();
                        SubReturnCode value2 = SubReturnCode.valueOf(rawValue2);
                        if (value2 != null) {
                            // The list is allocated only when the first recognised code arrives,
                            // so a message with no codes keeps the shared empty list.
                            if (!mutable_returnCode) {
                                this.returnCode_ = new ArrayList<>();
                                mutable_returnCode = true;
                            }
                            this.returnCode_.add(value2);
                        } else {
                            unknownFieldsBuilder.a(1, rawValue2);
                        }
                    } else if (tag == 10) {
                        // packed encoding: read values until the length-delimited limit is reached
                        int length = input.w();
                        int oldLimit = input.f(length);
                        while (input.C() > 0) {
                            int rawValue = input.r();
                            SubReturnCode value = SubReturnCode.valueOf(rawValue);
                            if (value == null) {
                                unknownFieldsBuilder.a(1, rawValue);
                            } else {
                                if (!mutable_returnCode) {
                                    this.returnCode_ = new ArrayList<>();
                                    mutable_returnCode = true;
                                }
                                this.returnCode_.add(value);
                            }
                        }
                        // The limit saved before the packed block is restored here, so fields
                        // after the block are read against the outer length again.
                        input.g(oldLimit);
                    } else if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            } catch (InvalidProtocolBufferException e2) {
                // Both failure paths attach the partly filled message. Builder.mergeFrom relies on
                // this to keep what was read before the error.
                throw e2.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on failure too, so the partial message attached to the exception also holds
                // a read-only list. If no entry was read, returnCode_ stays the empty list set by
                // initFields.
                if (mutable_returnCode) {
                    this.returnCode_ = Collections.unmodifiableList(this.returnCode_);
                }
                this.unknownFields = unknownFieldsBuilder.a();
                makeExtensionsImmutable();
            }
        }

        /**
         * There are no required fields, so this is always true. The byte caches the answer: -1
         * means not yet checked and 1 means initialized.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public final List<SubReturnCode> getReturnCodeList() {
            return this.returnCode_;
        }

        @Override
        public final int getReturnCodeCount() {
            return this.returnCode_.size();
        }

        @Override
        public final SubReturnCode getReturnCode(int index) {
            return this.returnCode_.get(index);
        }

        private void initFields() {
            this.returnCode_ = Collections.emptyList();
        }

        @Override
        public final void writeTo(CodedOutputStream output) throws IOException {
            // Computes and caches the size before any bytes are written.
            getSerializedSize();
            for (int i = 0; i < this.returnCode_.size(); i++) {
                output.d(1, this.returnCode_.get(i).getNumber());
            }
            getUnknownFields().writeTo(output);
        }

        @Override
        public final int getSerializedSize() {
            // -1 means the size has not been computed yet. The cached value stays valid because
            // the message is not changed after construction.
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int dataSize = 0;
            for (int i = 0; i < this.returnCode_.size(); i++) {
                dataSize += CodedOutputStream.k(this.returnCode_.get(i).getNumber());
            }
            // Each element is written separately under field 1, and its tag 8 takes one byte. For
            // example, three codes whose values each take one byte give 3 + 3 = 6 bytes, plus the
            // unknown fields.
            int size2 = dataSize + 0 + (this.returnCode_.size() * 1) + getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static SubAckPayload parseFrom(com.google.protobuf.g_2 data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubAckPayload parseFrom(com.google.protobuf.g_2 data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubAckPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubAckPayload parseFrom(byte[] data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubAckPayload parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SubAckPayload parseFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static SubAckPayload parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static SubAckPayload parseDelimitedFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static SubAckPayload parseFrom(com.google.protobuf.h_2 input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SubAckPayload parseFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public final Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public final Builder toBuilder() {
            return newBuilder(this);
        }

        public static Builder newBuilder(SubAckPayload prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        protected final Builder newBuilderForType(GeneratedMessage.b_2 parent) {
            return new Builder(parent);
        }

        public static final class Builder extends GeneratedMessage.a_2 implements SubAckPayloadOrBuilder {
            private int bitField0_;
            private List<SubReturnCode> returnCode_ = Collections.emptyList();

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
                return MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_descriptor;
            }

            @Override
            protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
                // Same table as the message class uses, bound to both the message and the builder
                // types.
                return MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_fieldAccessorTable.a(SubAckPayload.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = SubAckPayload.alwaysUseFieldBuilders;
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public final Builder clear() {
                super.clear();
                this.returnCode_ = Collections.emptyList();
                this.bitField0_ &= -2;
                return this;
            }

            @Override
            public final Builder clone() {
                // The copy is taken through buildPartial, which clears the ownership bit. The
                // original and the clone then share a read-only list until either one changes it.
                return create().mergeFrom(buildPartial());
            }

            @Override
            public final Descriptors.a_2 getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_descriptor;
            }

            @Override
            public final SubAckPayload getDefaultInstanceForType() {
                return SubAckPayload.getDefaultInstance();
            }

            @Override
            public final SubAckPayload build() {
                SubAckPayload result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            @Override
            public final SubAckPayload buildPartial() {
                SubAckPayload result = new SubAckPayload(this);
                if ((this.bitField0_ & 1) == 1) {
                    // The built message gets a read-only view, and the ownership bit is cleared,
                    // so the builder's next edit copies the list instead of changing the message
                    // it already returned.
                    this.returnCode_ = Collections.unmodifiableList(this.returnCode_);
                    this.bitField0_ &= -2;
                }
                result.returnCode_ = this.returnCode_;
                onBuilt();
                return result;
            }

            @Override
            public final Builder mergeFrom(ax_2 other) {
                if (other instanceof SubAckPayload) {
                    return mergeFrom((SubAckPayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

            @Override
            public final Builder mergeFrom(com.google.protobuf.h_2 codedInputStream, al_2 extensionRegistryLite) throws IOException {
                SubAckPayload parsedMessage = null;
                try {
                    try {
                        parsedMessage = SubAckPayload.PARSER.parsePartialFrom(codedInputStream, extensionRegistryLite);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (SubAckPayload) e.getUnfinishedMessage();
                        throw e;
                    }
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public final Builder mergeFrom(SubAckPayload other) {
                // Compared by identity. Merging the default instance changes nothing and does not
                // call onChanged.
                if (other != SubAckPayload.getDefaultInstance()) {
                    if (!other.returnCode_.isEmpty()) {
                        // An empty builder list adopts the other message's list without copying.
                        // The ownership bit is cleared, so the copy is put off until the first
                        // mutation.
                        if (this.returnCode_.isEmpty()) {
                            this.returnCode_ = other.returnCode_;
                            this.bitField0_ &= -2;
                        } else {
                            ensureReturnCodeIsMutable();
                            this.returnCode_.addAll(other.returnCode_);
                        }
                        onChanged();
                    }
                    mergeUnknownFields(other.getUnknownFields());
                }
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Bit 1 of bitField0_ records that returnCode_ is an ArrayList this builder owns.
             * While it is clear, the list may be the shared empty list or one taken from a built
             * or merged message, so it is copied here before any change.
             */
            private void ensureReturnCodeIsMutable() {
                if ((this.bitField0_ & 1) != 1) {
                    this.returnCode_ = new ArrayList<>(this.returnCode_);
                    this.bitField0_ |= 1;
                }
            }

            /**
             * Wrapped so callers cannot change the list without going through
             * ensureReturnCodeIsMutable.
             */
            @Override
            public final List<SubReturnCode> getReturnCodeList() {
                return Collections.unmodifiableList(this.returnCode_);
            }

            @Override
            public final int getReturnCodeCount() {
                return this.returnCode_.size();
            }

            @Override
            public final SubReturnCode getReturnCode(int index) {
                return this.returnCode_.get(index);
            }

            /**
             * index must lie within the current list. Otherwise List.set throws after the list may
             * already have been copied.
             */
            public final Builder setReturnCode(int index, SubReturnCode value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureReturnCodeIsMutable();
                this.returnCode_.set(index, value);
                onChanged();
                return this;
            }

            public final Builder addReturnCode(SubReturnCode value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureReturnCodeIsMutable();
                this.returnCode_.add(value);
                onChanged();
                return this;
            }

            public final Builder addAllReturnCode(Iterable<? extends SubReturnCode> values) {
                ensureReturnCodeIsMutable();
                GeneratedMessage.a_2.addAll(values, this.returnCode_);
                onChanged();
                return this;
            }

            public final Builder clearReturnCode() {
                this.returnCode_ = Collections.emptyList();
                this.bitField0_ &= -2;
                onChanged();
                return this;
            }
        }
    }

    public static final class SubscribeTopic extends GeneratedMessage implements SubscribeTopicOrBuilder {
        public static final bb_2<SubscribeTopic> PARSER = new com.google.protobuf.c_2<SubscribeTopic>() {
            @Override
            public final SubscribeTopic parsePartialFrom(com.google.protobuf.h_2 codedInputStream, al_2 extensionRegistryLite) throws InvalidProtocolBufferException {
                return new SubscribeTopic(codedInputStream, extensionRegistryLite);
            }
        };
        public static final int APP_KEY_FIELD_NUMBER = 2;
        public static final int APP_PKGNAME_FIELD_NUMBER = 5;
        public static final int APP_VERSION_FIELD_NUMBER = 3;
        public static final int SDK_VERSION_FIELD_NUMBER = 4;
        public static final int TOPIC_NAME_FIELD_NUMBER = 1;
        private static final SubscribeTopic defaultInstance = new SubscribeTopic(true);
        private static final long serialVersionUID = 0L;
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        /**
         * Each string field holds either a String or the byte form read from the input. The
         * getters convert between the two on demand and store the result back in the field.
         */
        private Object appKey_;
        private Object appPkgname_;
        private Object appVersion_;
        private int bitField0_;
        private final bt_2 unknownFields;
        private Object topicName_;
        private Object sdkVersion_;

        static {
            defaultInstance.initFields();
        }

        private SubscribeTopic(GeneratedMessage.a_2<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private SubscribeTopic(boolean noInit) {
            this.unknownFields = bt_2.b();
        }

        public static SubscribeTopic getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final SubscribeTopic getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final bt_2 getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.a_2 getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor;
        }

        @Override
        protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_fieldAccessorTable.a(SubscribeTopic.class, Builder.class);
        }

        @Override
        public final bb_2<SubscribeTopic> getParserForType() {
            return PARSER;
        }

        private SubscribeTopic(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            initFields();
            bt_2.a_2 unknownFieldsBuilder = bt_2.a();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.a();
                    if (tag == 0) {
                        done = true;
                    } else if (tag == 10) {
                        // The presence bits follow the field numbers: 1 is topicName, 2 is appKey,
                        // 4 is appVersion, 8 is sdkVersion and 16 is appPkgname. The has* methods
                        // test these same bits.
                        this.bitField0_ |= 1;
                        this.topicName_ = input.n();
                    } else if (tag == 18) {
                        this.bitField0_ |= 2;
                        this.appKey_ = input.n();
                    } else if (tag == 26) {
                        this.bitField0_ |= 4;
                        this.appVersion_ = input.n();
                    } else if (tag == 34) {
                        this.bitField0_ |= 8;
                        this.sdkVersion_ = input.n();
                    } else if (tag == 42) {
                        this.bitField0_ |= 16;
                        this.appPkgname_ = input.n();
                    } else if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            } catch (InvalidProtocolBufferException e2) {
                throw e2.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFieldsBuilder.a();
                makeExtensionsImmutable();
            }
        }

        public static SubscribeTopic parseFrom(com.google.protobuf.g_2 data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubscribeTopic parseFrom(com.google.protobuf.g_2 data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubscribeTopic parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubscribeTopic parseFrom(byte[] data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubscribeTopic parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SubscribeTopic parseFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static SubscribeTopic parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static SubscribeTopic parseDelimitedFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static SubscribeTopic parseFrom(com.google.protobuf.h_2 input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SubscribeTopic parseFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(SubscribeTopic prototype) {
            return newBuilder().mergeFrom(prototype);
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
            com.google.protobuf.g_2 bs = (com.google.protobuf.g_2) ref;
            String s = bs.h();
            // The decoded String replaces the bytes only when bs.i() holds. Otherwise the bytes
            // are kept and decoded again on every call.
            if (bs.i()) {
                this.topicName_ = s;
            }
            return s;
        }

        @Override
        public final com.google.protobuf.g_2 getTopicNameBytes() {
            // A String is replaced by its byte form, so later byte requests reuse it. getTopicName
            // still accepts either form.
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
    }
}
