package com.vivo.push.core.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.al_2;
import com.google.protobuf.ax_2;
import com.google.protobuf.ba_2;
import com.google.protobuf.bb_2;
import com.google.protobuf.be_2;
import com.google.protobuf.bt_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MqttPayload {
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_UnSubscribePayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_UnSubscribePayload_fieldAccessorTable;

    public interface UnSubscribeTopicOrBuilder extends ba_2 {
        String getAppKey();

        com.google.protobuf.g_2 getAppKeyBytes();

        String getTopicName();

        com.google.protobuf.g_2 getTopicNameBytes();

        boolean hasAppKey();

        boolean hasTopicName();
    }

    public interface UnSubscribePayloadOrBuilder extends ba_2 {
        UnSubscribeTopic getTopics(int i);

        int getTopicsCount();

        List<UnSubscribeTopic> getTopicsList();

        UnSubscribeTopicOrBuilder getTopicsOrBuilder(int i);

        List<? extends UnSubscribeTopicOrBuilder> getTopicsOrBuilderList();
    }

    public static final class UnSubscribePayload extends GeneratedMessage implements UnSubscribePayloadOrBuilder {
        public static final int TOPICS_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0;
        public static final bb_2<UnSubscribePayload> PARSER = new com.google.protobuf.c_2<UnSubscribePayload>() {
            public final UnSubscribePayload parsePartialFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
                return new UnSubscribePayload(input, extensionRegistry);
            }
        };
        private static final UnSubscribePayload defaultInstance = new UnSubscribePayload(true);
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        private final bt_2 unknownFields;
        private List<UnSubscribeTopic> topics_;

        static {
            // The noInit constructor leaves topics_ unset, so the default instance needs this call
            // to hold an empty list rather than null.
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.a_2<Builder> implements UnSubscribePayloadOrBuilder {
            private int bitField0_;
            private be_2<UnSubscribeTopic, UnSubscribeTopic.Builder, UnSubscribeTopicOrBuilder> topicsBuilder_;
            private List<UnSubscribeTopic> topics_ = Collections.emptyList();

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
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_descriptor;
            }

            protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_fieldAccessorTable.a(UnSubscribePayload.class,
                        Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                if (UnSubscribePayload.alwaysUseFieldBuilders) {
                    getTopicsFieldBuilder();
                }
            }

            private static Builder create() {
                return new Builder();
            }

            public final Builder clear() {
                super.clear();
                if (this.topicsBuilder_ == null) {
                    this.topics_ = Collections.emptyList();
                    // -2 has every bit set except bit 1 (value 1), so this only marks the list as
                    // no longer privately owned.
                    this.bitField0_ &= -2;
                } else {
                    this.topicsBuilder_.e();
                }
                return this;
            }

            public final Builder clone() {
                // buildPartial also freezes this builder's own list, so after cloning both
                // builders copy their list before the next change.
                return create().mergeFrom(buildPartial());
            }

            public final Descriptors.a_2 getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_descriptor;
            }

            public final UnSubscribePayload getDefaultInstanceForType() {
                return UnSubscribePayload.getDefaultInstance();
            }

            public final UnSubscribePayload build() {
                UnSubscribePayload result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                // Fails when any topic is not initialized; buildPartial returns such a message
                // without this check.
                throw newUninitializedMessageException(result);
            }

            public final UnSubscribePayload buildPartial() {
                UnSubscribePayload result = new UnSubscribePayload(this);
                int from_bitField0_ = this.bitField0_;
                if (this.topicsBuilder_ == null) {
                    if ((from_bitField0_ & 1) == 1) {
                        // Freezes the list handed to the built message and clears bit 1. A later
                        // edit on this builder then copies the list first instead of changing a
                        // message that was already built.
                        this.topics_ = Collections.unmodifiableList(this.topics_);
                        this.bitField0_ &= -2;
                    }
                    result.topics_ = this.topics_;
                } else {
                    result.topics_ = this.topicsBuilder_.f();
                }
                onBuilt();
                return result;
            }

            public final Builder mergeFrom(ax_2 other) {
                if (other instanceof UnSubscribePayload) {
                    return mergeFrom((UnSubscribePayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public final Builder mergeFrom(UnSubscribePayload other) {
                // Merging the default instance adds nothing, so this returns without touching the
                // list or its ownership bit.
                if (other == UnSubscribePayload.getDefaultInstance()) {
                    return this;
                }
                if (this.topicsBuilder_ == null) {
                    if (!other.topics_.isEmpty()) {
                        if (this.topics_.isEmpty()) {
                            // Shares the other message's list instead of copying it. Bit 1 is
                            // cleared so the first later edit goes through ensureTopicsIsMutable
                            // and copies the list.
                            this.topics_ = other.topics_;
                            this.bitField0_ &= -2;
                        } else {
                            ensureTopicsIsMutable();
                            this.topics_.addAll(other.topics_);
                        }
                        onChanged();
                    }
                } else if (!other.topics_.isEmpty()) {
                    if (this.topicsBuilder_.d()) {
                        this.topicsBuilder_.b();
                        this.topicsBuilder_ = null;
                        this.topics_ = other.topics_;
                        this.bitField0_ &= -2;
                        this.topicsBuilder_ = UnSubscribePayload.alwaysUseFieldBuilders ? getTopicsFieldBuilder() : null;
                    } else {
                        this.topicsBuilder_.a(other.topics_);
                    }
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                // Not cached, unlike the message's version, because the builder's contents can
                // still change. An empty list counts as initialized.
                for (int i = 0; i < getTopicsCount(); i++) {
                    if (!getTopics(i).isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            public final Builder mergeFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
                UnSubscribePayload parsedMessage = null;
                UnSubscribePayload parsedMessage2;
                try {
                    try {
                        parsedMessage2 = UnSubscribePayload.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (UnSubscribePayload) e.getUnfinishedMessage();
                        throw e;
                    }
                } catch (Throwable th) {
                    // keep whatever was read before the failure
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                    throw th;
                }
                if (parsedMessage2 != null) {
                    mergeFrom(parsedMessage2);
                }
                return this;
            }

            /**
             * Bit 1 of bitField0_ is set only while topics_ is an ArrayList this builder owns.
             * Otherwise the list may be the shared empty list, another message's list, or one
             * already given to a built message, so it is copied before any write.
             */
            private void ensureTopicsIsMutable() {
                if ((this.bitField0_ & 1) != 1) {
                    this.topics_ = new ArrayList<>(this.topics_);
                    this.bitField0_ |= 1;
                }
            }

            public final List<UnSubscribeTopic> getTopicsList() {
                if (this.topicsBuilder_ == null) {
                    // A read-only view, so callers cannot change the builder's list behind
                    // ensureTopicsIsMutable.
                    return Collections.unmodifiableList(this.topics_);
                }
                return this.topicsBuilder_.g();
            }

            public final int getTopicsCount() {
                if (this.topicsBuilder_ == null) {
                    return this.topics_.size();
                }
                return this.topicsBuilder_.c();
            }

            public final UnSubscribeTopic getTopics(int index) {
                if (this.topicsBuilder_ == null) {
                    return this.topics_.get(index);
                }
                return this.topicsBuilder_.a(index);
            }

            public final Builder setTopics(int index, UnSubscribeTopic value) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.a(index, value);
                } else if (value == null) {
                    throw new NullPointerException();
                } else {
                    ensureTopicsIsMutable();
                    this.topics_.set(index, value);
                    onChanged();
                }
                return this;
            }

            public final Builder setTopics(int index, UnSubscribeTopic.Builder builderForValue) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.a(index, builderForValue.build());
                }
                return this;
            }

            public final Builder addTopics(UnSubscribeTopic value) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.a(value);
                } else if (value == null) {
                    throw new NullPointerException();
                } else {
                    ensureTopicsIsMutable();
                    this.topics_.add(value);
                    onChanged();
                }
                return this;
            }

            public final Builder addTopics(int index, UnSubscribeTopic value) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.b(index, value);
                } else if (value == null) {
                    throw new NullPointerException();
                } else {
                    ensureTopicsIsMutable();
                    this.topics_.add(index, value);
                    onChanged();
                }
                return this;
            }

            public final Builder addTopics(UnSubscribeTopic.Builder builderForValue) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.add(builderForValue.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.a(builderForValue.build());
                }
                return this;
            }

            public final Builder addTopics(int index, UnSubscribeTopic.Builder builderForValue) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.b(index, builderForValue.build());
                }
                return this;
            }

            public final Builder addAllTopics(Iterable<? extends UnSubscribeTopic> values) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    GeneratedMessage.a_2.addAll(values, this.topics_);
                    onChanged();
                } else {
                    this.topicsBuilder_.a(values);
                }
                return this;
            }

            public final Builder clearTopics() {
                if (this.topicsBuilder_ == null) {
                    // Goes back to the shared empty list rather than clearing in place, because
                    // the current list may belong to a built message.
                    this.topics_ = Collections.emptyList();
                    this.bitField0_ &= -2;
                    onChanged();
                } else {
                    this.topicsBuilder_.e();
                }
                return this;
            }

            public final Builder removeTopics(int index) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.remove(index);
                    onChanged();
                } else {
                    this.topicsBuilder_.d(index);
                }
                return this;
            }

            public final UnSubscribeTopic.Builder getTopicsBuilder(int index) {
                return (UnSubscribeTopic.Builder) getTopicsFieldBuilder().b(index);
            }

            public final UnSubscribeTopicOrBuilder getTopicsOrBuilder(int index) {
                if (this.topicsBuilder_ == null) {
                    return this.topics_.get(index);
                }
                return this.topicsBuilder_.c(index);
            }

            public final List<? extends UnSubscribeTopicOrBuilder> getTopicsOrBuilderList() {
                if (this.topicsBuilder_ != null) {
                    return this.topicsBuilder_.i();
                }
                return Collections.unmodifiableList(this.topics_);
            }

            public final UnSubscribeTopic.Builder addTopicsBuilder() {
                return (UnSubscribeTopic.Builder) getTopicsFieldBuilder().b(UnSubscribeTopic.getDefaultInstance());
            }

            public final UnSubscribeTopic.Builder addTopicsBuilder(int index) {
                return (UnSubscribeTopic.Builder) getTopicsFieldBuilder().c(index, UnSubscribeTopic.getDefaultInstance());
            }

            public final List<UnSubscribeTopic.Builder> getTopicsBuilderList() {
                return getTopicsFieldBuilder().h();
            }

            private be_2<UnSubscribeTopic, UnSubscribeTopic.Builder, UnSubscribeTopicOrBuilder> getTopicsFieldBuilder() {
                if (this.topicsBuilder_ == null) {
                    // From here on topics_ is null and every topic access must go through
                    // topicsBuilder_. That is why each accessor checks topicsBuilder_ before
                    // touching topics_.
                    this.topicsBuilder_ = new be_2<>(this.topics_, (this.bitField0_ & 1) == 1, getParentForChildren(), isClean());
                    this.topics_ = null;
                }
                return this.topicsBuilder_;
            }
        }

        private UnSubscribePayload(GeneratedMessage.a_2<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private UnSubscribePayload(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = bt_2.b();
        }

        public static UnSubscribePayload getDefaultInstance() {
            return defaultInstance;
        }

        public final UnSubscribePayload getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final bt_2 getUnknownFields() {
            return this.unknownFields;
        }

        private UnSubscribePayload(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            initFields();
            int mutable_bitField0_ = 0;
            bt_2.a_2 unknownFields = bt_2.a();
            boolean done = false;
            while (!done) {
                try {
                    try {
                        int tag = input.a();
                        switch (tag) {
                            // In the protobuf wire format no field uses tag 0, so it marks the end
                            // of input.
                            case 0:
                                done = true;
                                break;
                            // field 1 (topics), length-delimited
                            case 10:
                                // The first topic seen replaces the shared empty list with a fresh
                                // ArrayList. Repeated entries, duplicates included, are appended
                                // in wire order. With no field 1 on the wire the list stays empty.
                                if ((mutable_bitField0_ & 1) != 1) {
                                    this.topics_ = new ArrayList<>();
                                    mutable_bitField0_ |= 1;
                                }
                                this.topics_.add(input.a(UnSubscribeTopic.PARSER, extensionRegistry));
                                break;
                            default:
                                // A false result stops parsing as if the input had ended, keeping
                                // what was read so far.
                                if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                    break;
                                } else {
                                    break;
                                }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e2) {
                        // Other I/O errors are rewrapped so callers see a single exception type,
                        // still carrying the partly read message.
                        throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                    }
                } catch (Throwable th) {
                    // Runs on every failure before rethrowing. The list is frozen and the unknown
                    // fields are built on this same object, so the unfinished message already
                    // attached to the exception is complete and read-only when a caller receives
                    // it.
                    if ((mutable_bitField0_ & 1) == 1) {
                        this.topics_ = Collections.unmodifiableList(this.topics_);
                    }
                    this.unknownFields = unknownFields.a();
                    makeExtensionsImmutable();
                    throw th;
                }
            }
            // On normal completion the list is frozen the same way as on failure, so a parsed
            // message never exposes a mutable list.
            if ((mutable_bitField0_ & 1) == 1) {
                this.topics_ = Collections.unmodifiableList(this.topics_);
            }
            this.unknownFields = unknownFields.a();
            makeExtensionsImmutable();
        }

        public static final Descriptors.a_2 getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_descriptor;
        }

        protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_fieldAccessorTable.a(UnSubscribePayload.class,
                    Builder.class);
        }

        public final bb_2<UnSubscribePayload> getParserForType() {
            return PARSER;
        }

        public final List<UnSubscribeTopic> getTopicsList() {
            return this.topics_;
        }

        public final List<? extends UnSubscribeTopicOrBuilder> getTopicsOrBuilderList() {
            return this.topics_;
        }

        public final int getTopicsCount() {
            return this.topics_.size();
        }

        public final UnSubscribeTopic getTopics(int index) {
            return this.topics_.get(index);
        }

        public final UnSubscribeTopicOrBuilder getTopicsOrBuilder(int index) {
            return this.topics_.get(index);
        }

        private void initFields() {
            this.topics_ = Collections.emptyList();
        }

        public final boolean isInitialized() {
            // 1 and 0 cache a true or false result, and -1 means not yet checked. An empty topic
            // list counts as initialized.
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            for (int i = 0; i < getTopicsCount(); i++) {
                if (!getTopics(i).isInitialized()) {
                    this.memoizedIsInitialized = 0;
                    return false;
                }
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public final void writeTo(CodedOutputStream output) throws IOException {
            // Called only to fill the size cache before writing; the returned value is not needed
            // here.
            getSerializedSize();
            for (int i = 0; i < this.topics_.size(); i++) {
                output.c(1, this.topics_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        public final int getSerializedSize() {
            // -1 means not yet computed. Caching is sound only because topics_ and unknownFields
            // are not changed once the message is handed out.
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            // Each topic is a length-delimited field 1. For example, a topic with a 20-byte body
            // takes 22 bytes: one for tag 10, one for the length 20, then the body.
            int size2 = 0;
            for (int i = 0; i < this.topics_.size(); i++) {
                size2 += CodedOutputStream.g(1, this.topics_.get(i));
            }
            int size3 = size2 + getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size3;
            return size3;
        }

        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static UnSubscribePayload parseFrom(com.google.protobuf.g_2 data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubscribePayload parseFrom(com.google.protobuf.g_2 data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UnSubscribePayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubscribePayload parseFrom(byte[] data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UnSubscribePayload parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UnSubscribePayload parseFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static UnSubscribePayload parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static UnSubscribePayload parseDelimitedFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static UnSubscribePayload parseFrom(com.google.protobuf.h_2 input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UnSubscribePayload parseFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public final Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(UnSubscribePayload prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public final Builder toBuilder() {
            return newBuilder(this);
        }

        protected final Builder newBuilderForType(GeneratedMessage.b_2 parent) {
            return new Builder(parent);
        }
    }
}
