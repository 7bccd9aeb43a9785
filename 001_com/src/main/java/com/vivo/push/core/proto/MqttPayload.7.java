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
import com.google.protobuf.be_2;
import com.google.protobuf.bt_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MqttPayload {
    /**
     * Both statics are shared by SubscribePayload and its Builder for descriptor lookups and field
     * access.
     */
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_SubscribePayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_SubscribePayload_fieldAccessorTable;

    public interface SubscribePayloadOrBuilder extends ba_2 {
        SubscribeTopic getTopics(int i);

        int getTopicsCount();

        List<SubscribeTopic> getTopicsList();

        SubscribeTopicOrBuilder getTopicsOrBuilder(int i);

        List<? extends SubscribeTopicOrBuilder> getTopicsOrBuilderList();
    }

    /**
     * Message with one repeated field, topics, numbered 1. Instances are read through PARSER or
     * the parseFrom overloads, or built with Builder.
     */
    public static final class SubscribePayload extends GeneratedMessage implements SubscribePayloadOrBuilder {
        public static final int TOPICS_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0;
        public static final bb_2<SubscribePayload> PARSER = new AbstractParser<SubscribePayload>() {
            @Override
            public SubscribePayload parsePartialFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new SubscribePayload(input, extensionRegistry);
            }
        };
        /**
         * Created through the flag constructor, which skips initFields. topics_ is filled by the
         * static block below, which runs after this initializer.
         */
        private static final SubscribePayload defaultInstance = new SubscribePayload(true);
        private byte memoizedIsInitialized = (byte) -1;
        private int memoizedSerializedSize = -1;
        private final bt_2 unknownFields;
        private List<SubscribeTopic> topics_;

        /**
         * Used only for defaultInstance. topics_ stays null here until the static block calls
         * initFields.
         */
        private SubscribePayload(boolean z) {
            this.unknownFields = bt_2.b();
        }

        public static SubscribePayload getDefaultInstance() {
            return defaultInstance;
        }

        public static final Descriptors.a_2 getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_descriptor;
        }

        public static SubscribePayload parseFrom(com.google.protobuf.g_2 data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubscribePayload parseFrom(com.google.protobuf.g_2 data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubscribePayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubscribePayload parseFrom(byte[] data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubscribePayload parseFrom(InputStream inputStream) throws IOException {
            return PARSER.parseFrom(inputStream);
        }

        public static SubscribePayload parseFrom(InputStream inputStream, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(inputStream, extensionRegistry);
        }

        public static SubscribePayload parseDelimitedFrom(InputStream inputStream) throws IOException {
            return PARSER.parseDelimitedFrom(inputStream);
        }

        public static SubscribePayload parseDelimitedFrom(InputStream inputStream, al_2 extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(inputStream, extensionRegistry);
        }

        public static SubscribePayload parseFrom(com.google.protobuf.h_2 input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SubscribePayload parseFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(SubscribePayload subscribePayload) {
            // Merging the default instance adds nothing, so this returns an empty builder for it.
            return newBuilder().mergeFrom(subscribePayload);
        }

        public final SubscribePayload getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final bt_2 getUnknownFields() {
            return this.unknownFields;
        }

        protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_fieldAccessorTable.a(SubscribePayload.class, Builder.class);
        }

        private SubscribePayload(GeneratedMessage.a_2<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        public final bb_2<SubscribePayload> getParserForType() {
            return PARSER;
        }

        private SubscribePayload(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            // Bit 0 of mutableBits records whether topics_ has been swapped for a fresh ArrayList.
            // Until then topics_ is still the shared empty list from initFields, which rejects
            // add.
            boolean done = false;
            int mutableBits = 0;
            initFields();
            bt_2.a_2 unknownFieldsBuilder = bt_2.a();
            while (!done) {
                try {
                    try {
                        int tag = input.a();
                        // A zero tag ends the loop without error, so empty input yields a payload
                        // with no topics.
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 10) {
                            // field 1 (topics), length-delimited
                            if ((mutableBits & 1) != 1) {
                                this.topics_ = new ArrayList<>();
                                mutableBits |= 1;
                            }
                            // Every tag 10 ((1 << 3) | 2) appends one entry. Repeated topics keep
                            // wire order, and duplicates are kept rather than merged.
                            this.topics_.add(input.a(SubscribeTopic.PARSER, extensionRegistry));
                        } else if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                            // When parseUnknownField returns false, parsing stops normally and the
                            // topics read so far are kept.
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e2) {
                        // Any other I/O failure is rewrapped, so callers only see
                        // InvalidProtocolBufferException, still carrying the partly read message.
                        throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                    }
                } catch (Throwable th) {
                    // This runs on every failure, including the rethrown
                    // InvalidProtocolBufferException. The unfinished message attached to the
                    // exception therefore still gets a read-only topic list and its unknownFields
                    // before it escapes.
                    if ((mutableBits & 1) == 1) {
                        this.topics_ = Collections.unmodifiableList(this.topics_);
                    }
                    this.unknownFields = unknownFieldsBuilder.a();
                    makeExtensionsImmutable();
                    throw th;
                }
            }
            if ((mutableBits & 1) == 1) {
                this.topics_ = Collections.unmodifiableList(this.topics_);
            }
            this.unknownFields = unknownFieldsBuilder.a();
            makeExtensionsImmutable();
        }

        public final List<SubscribeTopic> getTopicsList() {
            return this.topics_;
        }

        public final List<? extends SubscribeTopicOrBuilder> getTopicsOrBuilderList() {
            return this.topics_;
        }

        public final int getTopicsCount() {
            return this.topics_.size();
        }

        public final SubscribeTopic getTopics(int i) {
            return this.topics_.get(i);
        }

        public final SubscribeTopicOrBuilder getTopicsOrBuilder(int i) {
            return this.topics_.get(i);
        }

        private void initFields() {
            // This empty list is shared and unmodifiable. The parsing constructor and the builder
            // replace it before adding.
            this.topics_ = Collections.emptyList();
        }

        public final boolean isInitialized() {
            // -1 means not yet checked, 0 false, 1 true. The first result is reused on every later
            // call.
            byte b = this.memoizedIsInitialized;
            if (b != -1) {
                return b == 1;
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

        public final void writeTo(CodedOutputStream codedOutputStream) throws IOException {
            // Called first so this payload's size is computed and cached before any bytes are
            // written.
            getSerializedSize();
            for (int i = 0; i < this.topics_.size(); i++) {
                // Each topic is written as field 1 in list order, followed by any unknown fields
                // kept from parsing.
                codedOutputStream.c(1, this.topics_.get(i));
            }
            getUnknownFields().writeTo(codedOutputStream);
        }

        public final int getSerializedSize() {
            // -1 marks "not yet computed". Caching is valid because topics_ is not changed after
            // construction. Example: an empty payload with no unknown fields computes and caches
            // 0.
            int i = this.memoizedSerializedSize;
            if (i != -1) {
                return i;
            }
            int i2 = 0;
            for (int i3 = 0; i3 < this.topics_.size(); i3++) {
                i2 += CodedOutputStream.g(1, this.topics_.get(i3));
            }
            int serializedSize = i2 + getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = serializedSize;
            return serializedSize;
        }

        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public final Builder newBuilderForType() {
            return newBuilder();
        }

        public final Builder toBuilder() {
            return newBuilder(this);
        }

        protected final Builder newBuilderForType(GeneratedMessage.b_2 parent) {
            return new Builder(parent);
        }

        static {
            // Without this call the default instance would return null from getTopicsList and fail
            // in getTopicsCount.
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.a_2<Builder> implements SubscribePayloadOrBuilder {
            /**
             * Bit 0 set means topics_ is an ArrayList this builder owns and may mutate. When
             * clear, topics_ may be the shared empty list or a list also held by a built or merged
             * message, so it must be copied before any write. The mask -2 clears only bit 0.
             */
            private int bitField0_;
            /**
             * Once created, this takes over from topics_, which is set to null. Every accessor
             * checks it first, so topics_ must not be read while it is non-null.
             */
            private be_2<SubscribeTopic, SubscribeTopic.Builder, SubscribeTopicOrBuilder> topicsBuilder_;
            private List<SubscribeTopic> topics_ = Collections.emptyList();

            public final com.google.protobuf.b_2.a_2 clone_2() {
                return clone();
            }

            public static final Descriptors.a_2 getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_descriptor;
            }

            protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_fieldAccessorTable.a(SubscribePayload.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.b_2 parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // With alwaysUseFieldBuilders set, every builder starts in field-builder mode.
                if (SubscribePayload.alwaysUseFieldBuilders) {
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
                    // In plain-list mode, clear resets to the shared empty list and drops
                    // ownership, so the next add copies.
                    this.bitField0_ &= -2;
                } else {
                    this.topicsBuilder_.e();
                }
                return this;
            }

            public final Builder clone() {
                // Goes through buildPartial, so the clone shares the now read-only list and copies
                // it on its first write.
                return create().mergeFrom(buildPartial());
            }

            public final Descriptors.a_2 getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_descriptor;
            }

            public final SubscribePayload getDefaultInstanceForType() {
                return SubscribePayload.getDefaultInstance();
            }

            public final SubscribePayload build() {
                // build throws when any topic fails isInitialized; buildPartial returns the
                // message without that check.
                SubscribePayload buildPartial = buildPartial();
                if (buildPartial.isInitialized()) {
                    return buildPartial;
                }
                throw newUninitializedMessageException(buildPartial);
            }

            public final SubscribePayload buildPartial() {
                SubscribePayload subscribePayload = new SubscribePayload(this);
                if (this.topicsBuilder_ == null) {
                    if ((this.bitField0_ & 1) == 1) {
                        // The list given to the message is wrapped read-only and the ownership bit
                        // dropped. A later edit on this builder then copies the list instead of
                        // changing the built message.
                        this.topics_ = Collections.unmodifiableList(this.topics_);
                        this.bitField0_ &= -2;
                    }
                    // The built message shares this list with the builder; it is not copied.
                    subscribePayload.topics_ = this.topics_;
                } else {
                    subscribePayload.topics_ = this.topicsBuilder_.f();
                }
                onBuilt();
                return subscribePayload;
            }

            public final Builder mergeFrom(ax_2 other) {
                if (other instanceof SubscribePayload) {
                    return mergeFrom((SubscribePayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public final Builder mergeFrom(SubscribePayload subscribePayload) {
                // Merging the default instance is a no-op, including for unknown fields.
                if (subscribePayload == SubscribePayload.getDefaultInstance()) {
                    return this;
                }
                if (this.topicsBuilder_ == null) {
                    if (!subscribePayload.topics_.isEmpty()) {
                        if (this.topics_.isEmpty()) {
                            // The other message's list is adopted without copying. The cleared bit
                            // forces a copy before any later write, so the source message is never
                            // changed.
                            this.topics_ = subscribePayload.topics_;
                            this.bitField0_ &= -2;
                        } else {
                            // Otherwise the list is copied if needed and the other topics are
                            // appended after the existing ones.
                            ensureTopicsIsMutable();
                            this.topics_.addAll(subscribePayload.topics_);
                        }
                        onChanged();
                    }
                } else if (!subscribePayload.topics_.isEmpty()) {
                    if (this.topicsBuilder_.d()) {
                        // In this branch the field builder is discarded and the other list adopted
                        // directly. A new field builder is created only when
                        // alwaysUseFieldBuilders is set.
                        this.topicsBuilder_.b();
                        this.topicsBuilder_ = null;
                        this.topics_ = subscribePayload.topics_;
                        this.bitField0_ &= -2;
                        this.topicsBuilder_ = SubscribePayload.alwaysUseFieldBuilders ? getTopicsFieldBuilder() : null;
                    } else {
                        this.topicsBuilder_.a(subscribePayload.topics_);
                    }
                }
                mergeUnknownFields(subscribePayload.getUnknownFields());
                return this;
            }

            /**
             * Unlike the message, the builder recomputes this on every call, since its topics can
             * still change.
             */
            public final boolean isInitialized() {
                for (int i = 0; i < getTopicsCount(); i++) {
                    if (!getTopics(i).isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            public final Builder mergeFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
                SubscribePayload subscribePayload = null;
                try {
                    SubscribePayload parsePartialFrom = SubscribePayload.PARSER.parsePartialFrom(input, extensionRegistry);
                    if (parsePartialFrom != null) {
                        mergeFrom(parsePartialFrom);
                    }
                    return this;
                } catch (InvalidProtocolBufferException e) {
                    // The exception is still rethrown. By then the finally block has merged the
                    // partial message, so this builder keeps the topics read before the error.
                    subscribePayload = (SubscribePayload) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    // keep whatever was parsed before the failure
                    if (subscribePayload != null) {
                        mergeFrom(subscribePayload);
                    }
                }
            }

            private void ensureTopicsIsMutable() {
                if ((this.bitField0_ & 1) != 1) {
                    this.topics_ = new ArrayList<>(this.topics_);
                    this.bitField0_ |= 1;
                }
            }

            /**
             * Returns a read-only view over the builder's list, not a copy.
             */
            public final List<SubscribeTopic> getTopicsList() {
                if (this.topicsBuilder_ == null) {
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

            public final SubscribeTopic getTopics(int i) {
                if (this.topicsBuilder_ == null) {
                    return this.topics_.get(i);
                }
                return this.topicsBuilder_.a(i);
            }

            /**
             * Null is rejected explicitly only in plain-list mode. In field-builder mode the value
             * goes straight to topicsBuilder_.
             */
            public final Builder setTopics(int i, SubscribeTopic subscribeTopic) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.a(i, subscribeTopic);
                } else if (subscribeTopic == null) {
                    throw new NullPointerException();
                } else {
                    ensureTopicsIsMutable();
                    this.topics_.set(i, subscribeTopic);
                    onChanged();
                }
                return this;
            }

            /**
             * The nested builder is built immediately, so later changes to it do not reach this
             * list.
             */
            public final Builder setTopics(int i, SubscribeTopic.Builder builder) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.set(i, builder.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.a(i, builder.build());
                }
                return this;
            }

            public final Builder addTopics(SubscribeTopic subscribeTopic) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.a(subscribeTopic);
                } else if (subscribeTopic == null) {
                    throw new NullPointerException();
                } else {
                    ensureTopicsIsMutable();
                    this.topics_.add(subscribeTopic);
                    onChanged();
                }
                return this;
            }

            public final Builder addTopics(int i, SubscribeTopic subscribeTopic) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.b(i, subscribeTopic);
                } else if (subscribeTopic == null) {
                    throw new NullPointerException();
                } else {
                    ensureTopicsIsMutable();
                    this.topics_.add(i, subscribeTopic);
                    onChanged();
                }
                return this;
            }

            public final Builder addTopics(SubscribeTopic.Builder builder) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.add(builder.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.a(builder.build());
                }
                return this;
            }

            public final Builder addTopics(int i, SubscribeTopic.Builder builder) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.add(i, builder.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.b(i, builder.build());
                }
                return this;
            }

            /**
             * The list is made mutable before the copy, so even an empty iterable leaves the
             * builder owning its list.
             */
            public final Builder addAllTopics(Iterable<? extends SubscribeTopic> iterable) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    GeneratedMessage.a_2.addAll(iterable, this.topics_);
                    onChanged();
                } else {
                    this.topicsBuilder_.a(iterable);
                }
                return this;
            }

            public final Builder clearTopics() {
                if (this.topicsBuilder_ == null) {
                    this.topics_ = Collections.emptyList();
                    this.bitField0_ &= -2;
                    onChanged();
                } else {
                    this.topicsBuilder_.e();
                }
                return this;
            }

            public final Builder removeTopics(int i) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.remove(i);
                    onChanged();
                } else {
                    this.topicsBuilder_.d(i);
                }
                return this;
            }

            /**
             * Any call that reaches getTopicsFieldBuilder moves this builder into field-builder
             * mode for the rest of its life, apart from the reset in mergeFrom.
             */
            public final SubscribeTopic.Builder getTopicsBuilder(int i) {
                return getTopicsFieldBuilder().b(i);
            }

            public final SubscribeTopicOrBuilder getTopicsOrBuilder(int i) {
                if (this.topicsBuilder_ == null) {
                    return this.topics_.get(i);
                }
                return this.topicsBuilder_.c(i);
            }

            public final List<? extends SubscribeTopicOrBuilder> getTopicsOrBuilderList() {
                if (this.topicsBuilder_ != null) {
                    return this.topicsBuilder_.i();
                }
                return Collections.unmodifiableList(this.topics_);
            }

            /**
             * The new entry starts as the default SubscribeTopic and is appended at the end.
             */
            public final SubscribeTopic.Builder addTopicsBuilder() {
                return getTopicsFieldBuilder().b(SubscribeTopic.getDefaultInstance());
            }

            public final SubscribeTopic.Builder addTopicsBuilder(int i) {
                return getTopicsFieldBuilder().c(i, SubscribeTopic.getDefaultInstance());
            }

            public final List<SubscribeTopic.Builder> getTopicsBuilderList() {
                return getTopicsFieldBuilder().h();
            }

            private be_2<SubscribeTopic, SubscribeTopic.Builder, SubscribeTopicOrBuilder> getTopicsFieldBuilder() {
                if (this.topicsBuilder_ == null) {
                    // The current list is handed over together with whether this builder owns it;
                    // topics_ is then dropped.
                    this.topicsBuilder_ = new be_2<>(this.topics_, (this.bitField0_ & 1) == 1, getParentForChildren(), isClean());
                    this.topics_ = null;
                }
                return this.topicsBuilder_;
            }
        }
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
}
