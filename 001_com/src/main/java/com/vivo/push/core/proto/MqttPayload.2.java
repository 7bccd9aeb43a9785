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
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_UnSubAckPayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_UnSubAckPayload_fieldAccessorTable;

    public static final class UnSubAckPayload extends GeneratedMessage implements UnSubAckPayloadOrBuilder {
        public static final int RETURN_CODE_FIELD_NUMBER = 1;
        /**
         * Every static parseFrom variant builds its message through this parser and the parsing
         * constructor.
         */
        public static final bb_2<UnSubAckPayload> PARSER = new com.google.protobuf.c_2<UnSubAckPayload>() {
            @Override
            public UnSubAckPayload parsePartialFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new UnSubAckPayload(input, extensionRegistry);
            }
        };
        private static final long serialVersionUID = 0;
        private static final UnSubAckPayload defaultInstance;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        private final bt_2 unknownFields;
        private List<SubReturnCode> returnCode_;

        private UnSubAckPayload(GeneratedMessage.a_2<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private UnSubAckPayload(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = bt_2.b();
        }

        private UnSubAckPayload(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            initFields();
            bt_2.a_2 unknownFieldsBuilder = bt_2.a();
            boolean done = false;
            // Bit 1 records that returnCode_ now holds a fresh ArrayList; until then it is the
            // shared empty list from initFields, which must never be added to.
            int mutableBits = 0;
            while (!done) {
                try {
                    try {
                        int tag = input.a();
                        // A tag of 0 ends the message. Field 1 arrives as 8 (1 << 3 | varint) or
                        // 10 (1 << 3 | length-delimited).
                        if (tag != 0) {
                            // Tag 8 carries a single enum value, tag 10 a packed run of them.
                            if (tag == 8) {
                                int rawValue = input.r();
                                SubReturnCode code = SubReturnCode.valueOf(rawValue);
                                // An enum number this class does not know is kept under field 1 of
                                // the unknown fields instead of being dropped, so writeTo still
                                // emits it, though after all known codes rather than in its
                                // original position.
                                if (code == null) {
                                    unknownFieldsBuilder.a(1, rawValue);
                                } else {
                                    if ((mutableBits & 1) != 1) {
                                        this.returnCode_ = new ArrayList<>();
                                        mutableBits |= 1;
                                    }
                                    this.returnCode_.add(code);
                                }
                            } else if (tag != 10) {
                                // A false result stops parsing as if the message had ended.
                                if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                                    done = true;
                                }
                            } else {
                                // oldLimit is passed back through input.g after the run; keep
                                // these two calls paired if the run handling changes.
                                int oldLimit = input.f(input.w());
                                while (input.C() > 0) {
                                    int rawValue = input.r();
                                    SubReturnCode code = SubReturnCode.valueOf(rawValue);
                                    if (code == null) {
                                        unknownFieldsBuilder.a(1, rawValue);
                                    } else {
                                        if ((mutableBits & 1) != 1) {
                                            this.returnCode_ = new ArrayList<>();
                                            mutableBits |= 1;
                                        }
                                        this.returnCode_.add(code);
                                    }
                                }
                                input.g(oldLimit);
                            }
                        } else {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e) {
                        throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
                    }
                } catch (Throwable th) {
                    if ((mutableBits & 1) == 1) {
                        this.returnCode_ = Collections.unmodifiableList(this.returnCode_);
                    }
                    this.unknownFields = unknownFieldsBuilder.a();
                    makeExtensionsImmutable();
                    throw th;
                }
            }
            // Freezing keeps getReturnCodeList callers from changing the message; it is skipped
            // when no code was read, since the empty list needs no wrap.
            if ((mutableBits & 1) == 1) {
                this.returnCode_ = Collections.unmodifiableList(this.returnCode_);
            }
            this.unknownFields = unknownFieldsBuilder.a();
            makeExtensionsImmutable();
        }

        public static UnSubAckPayload getDefaultInstance() {
            return defaultInstance;
        }

        public static final Descriptors.a_2 getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_descriptor;
        }

        public static UnSubAckPayload parseFrom(InputStream inputStream) throws IOException {
            return PARSER.parseFrom(inputStream);
        }

        public static UnSubAckPayload parseFrom(InputStream inputStream, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(inputStream, extensionRegistry);
        }

        public static UnSubAckPayload parseDelimitedFrom(InputStream inputStream) throws IOException {
            return PARSER.parseDelimitedFrom(inputStream);
        }

        public static UnSubAckPayload parseDelimitedFrom(InputStream inputStream, al_2 extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(inputStream, extensionRegistry);
        }

        public static UnSubAckPayload parseFrom(com.google.protobuf.g_2 data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubAckPayload parseFrom(com.google.protobuf.g_2 data, al_2 extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UnSubAckPayload parseFrom(com.google.protobuf.h_2 input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UnSubAckPayload parseFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static UnSubAckPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubAckPayload parseFrom(byte[] data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        private void initFields() {
            this.returnCode_ = Collections.emptyList();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(UnSubAckPayload unSubAckPayload) {
            return newBuilder().mergeFrom(unSubAckPayload);
        }

        @Override
        public final UnSubAckPayload getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final bb_2<UnSubAckPayload> getParserForType() {
            return PARSER;
        }

        @Override
        public final SubReturnCode getReturnCode(int index) {
            return this.returnCode_.get(index);
        }

        @Override
        public final int getReturnCodeCount() {
            return this.returnCode_.size();
        }

        @Override
        public final List<SubReturnCode> getReturnCodeList() {
            return this.returnCode_;
        }

        @Override
        public final int getSerializedSize() {
            // The size is cached, with -1 meaning not computed yet; this holds because nothing
            // here changes the fields after construction.
            int cachedSize = this.memoizedSerializedSize;
            if (cachedSize != -1) {
                return cachedSize;
            }
            int dataSize = 0;
            for (int index = 0; index < this.returnCode_.size(); index++) {
                dataSize += CodedOutputStream.k(this.returnCode_.get(index).getNumber());
            }
            // Each code is written as its own field-1 entry whose tag, 8, fits in one byte, hence
            // size times 1; three codes cost 3 tag bytes plus their value bytes plus unknown
            // fields. Output is never packed, although parsing accepts packed input.
            int size = 0 + dataSize + (this.returnCode_.size() * 1) + getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        public final bt_2 getUnknownFields() {
            return this.unknownFields;
        }

        @Override
        public final boolean isInitialized() {
            // There are no required fields, so the first call caches 1 and every call returns
            // true.
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public final Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public final Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected final Builder newBuilderForType(GeneratedMessage.b_2 parent) {
            return new Builder(parent);
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        @Override
        public final void writeTo(CodedOutputStream codedOutputStream) throws IOException {
            // Fills the size cache before the values are written.
            getSerializedSize();
            for (int i = 0; i < this.returnCode_.size(); i++) {
                codedOutputStream.d(1, this.returnCode_.get(i).getNumber());
            }
            getUnknownFields().writeTo(codedOutputStream);
        }

        @Override
        protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_fieldAccessorTable.a(UnSubAckPayload.class, Builder.class);
        }

        public static final class Builder extends GeneratedMessage.a_2<Builder> implements UnSubAckPayloadOrBuilder {
            private int bitField0_;
            private List<SubReturnCode> returnCode_ = Collections.emptyList();

            private Builder(GeneratedMessage.b_2 parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public static final Descriptors.a_2 getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_descriptor;
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Bit 1 of bitField0_ means returnCode_ is an ArrayList this builder alone owns;
             * otherwise the list may be shared with a built message or be the empty list, so it is
             * copied before any write.
             */
            private void ensureReturnCodeIsMutable() {
                if ((this.bitField0_ & 1) != 1) {
                    this.returnCode_ = new ArrayList<>(this.returnCode_);
                    this.bitField0_ |= 1;
                }
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = UnSubAckPayload.alwaysUseFieldBuilders;
            }

            @Override
            public final com.google.protobuf.b_2.a_2 clone_2() {
                return clone();
            }

            public final Builder addAllReturnCode(Iterable<? extends SubReturnCode> iterable) {
                ensureReturnCodeIsMutable();
                GeneratedMessage.a_2.addAll(iterable, this.returnCode_);
                onChanged();
                return this;
            }

            public final Builder addReturnCode(SubReturnCode subReturnCode) {
                // Null is rejected before the list is touched.
                if (subReturnCode != null) {
                    ensureReturnCodeIsMutable();
                    this.returnCode_.add(subReturnCode);
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            @Override
            public final UnSubAckPayload build() {
                UnSubAckPayload buildPartial = buildPartial();
                if (buildPartial.isInitialized()) {
                    return buildPartial;
                }
                throw newUninitializedMessageException(buildPartial);
            }

            @Override
            public final UnSubAckPayload buildPartial() {
                // The message constructor leaves returnCode_ unset; it is assigned just below.
                UnSubAckPayload unSubAckPayload = new UnSubAckPayload(this);
                // The list is frozen and handed to the message, then bit 1 is cleared (-2 is ~1)
                // so the next builder write copies it instead of changing the built message.
                if ((this.bitField0_ & 1) == 1) {
                    this.returnCode_ = Collections.unmodifiableList(this.returnCode_);
                    this.bitField0_ &= -2;
                }
                unSubAckPayload.returnCode_ = this.returnCode_;
                onBuilt();
                return unSubAckPayload;
            }

            @Override
            public final Builder clear() {
                super.clear();
                this.returnCode_ = Collections.emptyList();
                // Falls back to the shared empty list with bit 1 clear, so the next add allocates
                // a fresh ArrayList.
                this.bitField0_ &= -2;
                return this;
            }

            public final Builder clearReturnCode() {
                this.returnCode_ = Collections.emptyList();
                this.bitField0_ &= -2;
                onChanged();
                return this;
            }

            @Override
            public final Builder clone() {
                // The copy shares the frozen list with this builder until either one writes to it.
                return create().mergeFrom(buildPartial());
            }

            @Override
            public final Descriptors.a_2 getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_descriptor;
            }

            @Override
            public final UnSubAckPayload getDefaultInstanceForType() {
                return UnSubAckPayload.getDefaultInstance();
            }

            @Override
            public final SubReturnCode getReturnCode(int index) {
                return this.returnCode_.get(index);
            }

            @Override
            public final int getReturnCodeCount() {
                return this.returnCode_.size();
            }

            @Override
            public final List<SubReturnCode> getReturnCodeList() {
                // Wrapped on every call because the builder's own list may still change.
                return Collections.unmodifiableList(this.returnCode_);
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_fieldAccessorTable.a(UnSubAckPayload.class, Builder.class);
            }

            public final Builder mergeFrom(UnSubAckPayload unSubAckPayload) {
                // Compared by identity; the default instance has nothing to add.
                if (unSubAckPayload == UnSubAckPayload.getDefaultInstance()) {
                    return this;
                }
                if (!unSubAckPayload.returnCode_.isEmpty()) {
                    // An empty builder adopts the message's list without copying and leaves bit 1
                    // clear, so a later write copies it first; a non-empty builder appends the
                    // codes after its own.
                    if (this.returnCode_.isEmpty()) {
                        this.returnCode_ = unSubAckPayload.returnCode_;
                        this.bitField0_ &= -2;
                    } else {
                        ensureReturnCodeIsMutable();
                        this.returnCode_.addAll(unSubAckPayload.returnCode_);
                    }
                    onChanged();
                }
                mergeUnknownFields(unSubAckPayload.getUnknownFields());
                return this;
            }

            @Override
            public final Builder mergeFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
                UnSubAckPayload unfinished = null;
                UnSubAckPayload parsePartialFrom;
                try {
                    try {
                        parsePartialFrom = UnSubAckPayload.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        unfinished = (UnSubAckPayload) e.getUnfinishedMessage();
                        throw e;
                    }
                } catch (Throwable th) {
                    // Fields parsed before the error are merged into this builder before
                    // rethrowing, so partial input is kept.
                    if (unfinished != null) {
                        mergeFrom(unfinished);
                    }
                    throw th;
                }
                if (parsePartialFrom != null) {
                    mergeFrom(parsePartialFrom);
                }
                return this;
            }

            /**
             * Null is rejected; an index outside 0 to count-1 throws from the list's set.
             */
            public final Builder setReturnCode(int index, SubReturnCode subReturnCode) {
                if (subReturnCode != null) {
                    ensureReturnCodeIsMutable();
                    this.returnCode_.set(index, subReturnCode);
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            @Override
            public final Builder mergeFrom(ax_2 other) {
                if (other instanceof UnSubAckPayload) {
                    return mergeFrom((UnSubAckPayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }
        }

        static {
            // The noInit constructor skips initFields, so it is called here to give the default
            // instance an empty list rather than null.
            UnSubAckPayload unSubAckPayload = new UnSubAckPayload(true);
            defaultInstance = unSubAckPayload;
            unSubAckPayload.initFields();
        }
    }

    public interface UnSubAckPayloadOrBuilder extends ba_2 {
        SubReturnCode getReturnCode(int i);

        int getReturnCodeCount();

        List<SubReturnCode> getReturnCodeList();
    }
}
