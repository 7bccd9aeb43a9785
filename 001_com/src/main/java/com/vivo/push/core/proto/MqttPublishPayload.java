/*
 * Defines three protocol buffer message types. Each has a message class, a mutable Builder and a
 * shared PARSER, together with the enums they use and static descriptors for reflection. Incoming
 * bytes reach a private parsing constructor through a parseFrom overload. That constructor reads
 * tags, sets one presence bit per field in bitField0_, and keeps unrecognized data in an
 * UnknownFieldSet. Outgoing data goes the other way: a Builder gathers values and presence bits,
 * build() checks the required fields and copies both into a new message, and writeTo emits only
 * fields whose bit is set, followed by the unknown fields.
 */
package com.vivo.push.core.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.Internal;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UnknownFieldSet;

/**
 * Holds only nested types and static descriptor state; there is no instance state, and the private
 * constructor below keeps the class from being instantiated.
 */
public final class MqttPublishPayload {
    private MqttPublishPayload() {}
    /**
     * Read view shared by NotificationInfo and its Builder, so calling code can read either one
     * the same way. Each hasX reports a presence bit. Each getX returns the stored value, which is
     * the field's default whenever the bit is clear.
     */
    public interface NotificationInfoOrBuilder extends MessageOrBuilder {
        boolean hasTitle();
        String getTitle();
        /**
         * The text and byte forms of a string field share one storage slot in both implementations
         * and convert on demand, so this call and getTitle may replace each other's cached form.
         */
        com.google.protobuf.ByteString
        getTitleBytes();
        boolean hasContent();
        String getContent();
        com.google.protobuf.ByteString
        getContentBytes();
        boolean hasIconUrl();
        String getIconUrl();
        com.google.protobuf.ByteString
        getIconUrlBytes();
        boolean hasCoverUrl();
        String getCoverUrl();
        com.google.protobuf.ByteString
        getCoverUrlBytes();
        boolean hasNotifyType();
        MqttPublishPayload.NotificationInfo.NotifyType getNotifyType();
        boolean hasSkipType();
        MqttPublishPayload.NotificationInfo.SkipType getSkipType();
        boolean hasSkipContent();
        /**
         * Unlike the text fields, skipContent has no String accessor; it is kept and returned as
         * raw bytes.
         */
        com.google.protobuf.ByteString getSkipContent();
        boolean hasShowTime();
        boolean getShowTime();
        boolean hasDelayTime();
        long getDelayTime();
        boolean hasNetworkShow();
        int getNetworkShow();
        boolean hasPurePicUrl();
        String getPurePicUrl();
        com.google.protobuf.ByteString
        getPurePicUrlBytes();
    }
    /**
     * Message form of the notification record, with eleven fields, of which title and content are
     * required. Values come either from the parsing constructor or from Builder.buildPartial,
     * which writes the private fields directly after the constructor returns.
     */
    public static final class NotificationInfo extends
            GeneratedMessage implements NotificationInfoOrBuilder {
        /**
         * Used only by Builder.buildPartial. It takes over the builder's unknown fields here,
         * while the field values and presence bits are copied in by buildPartial once this
         * returns.
         */
        private NotificationInfo(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }
        /**
         * Only for the default instance. Field values stay null until the static block calls
         * initFields, and the unknown-field set is the shared empty one.
         */
        private NotificationInfo(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
        /**
         * Shared empty message created in the static block below. Builder.mergeFrom compares
         * against it by identity and skips the merge entirely.
         */
        private static final NotificationInfo defaultInstance;
        public static NotificationInfo getDefaultInstance() {
            return defaultInstance;
        }
        public NotificationInfo getDefaultInstanceForType() {
            return defaultInstance;
        }
        /**
         * Fields the parse loop did not recognize, including enum numbers that have no constant.
         * getSerializedSize and writeTo both include them, so such data survives a
         * parse-then-serialize round trip unchanged.
         */
        private final UnknownFieldSet unknownFields;
        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }
        /**
         * Runs the whole parse. initFields comes first so that any field absent from the input
         * reads as its default. A singular field that appears twice is simply overwritten, so the
         * last occurrence on the wire wins.
         */
        private NotificationInfo(
                com.google.protobuf.CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // A tag is (fieldNumber << 3) | wireType, and readTag returns 0 once the input
                    // is exhausted.
                    int tag = input.readTag();
                    switch (tag) {
                        // Tag 0 means end of input, which is the normal way this loop stops for a
                        // top-level message.
                        case 0:
                            done = true;
                            break;
                        // Any tag not listed below lands here; Java matches case labels regardless
                        // of their position. parseUnknownField stores the field and returns false
                        // only for an end-group tag, which also ends this message.
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // 10 = (1 << 3) | 2, which is field 1 with the length-delimited wire type.
                        // The raw bytes are stored, and decoding to a String waits until getTitle
                        // is first called.
                        case 10: {
                            bitField0_ |= 0x00000001;
                            title_ = input.readBytes();
                            break;
                        }
                        // 18 = (2 << 3) | 2, so this is field 2, content, stored as undecoded
                        // bytes like title.
                        case 18: {
                            bitField0_ |= 0x00000002;
                            content_ = input.readBytes();
                            break;
                        }
                        // 26 = (3 << 3) | 2, field 3, iconUrl.
                        case 26: {
                            bitField0_ |= 0x00000004;
                            iconUrl_ = input.readBytes();
                            break;
                        }
                        // 34 = (4 << 3) | 2, field 4, coverUrl.
                        case 34: {
                            bitField0_ |= 0x00000008;
                            coverUrl_ = input.readBytes();
                            break;
                        }
                        // 40 = (5 << 3) | 0, a varint holding the enum number for field 5.
                        case 40: {
                            int rawValue = input.readEnum();
                            MqttPublishPayload.NotificationInfo.NotifyType value
                                    = MqttPublishPayload.NotificationInfo.NotifyType.valueOf(rawValue);
                            // A number with no constant, such as 9, is not an error. It is kept in
                            // unknownFields under field 5 and re-emitted by writeTo, while
                            // hasNotifyType stays false and getNotifyType returns UNDEFINED.
                            if (value == null) {
                                unknownFields.mergeVarintField(5, rawValue);
                            } else {
                                bitField0_ |= 0x00000010;
                                notifyType_ = value;
                            }
                            break;
                        }
                        // 48 = (6 << 3) | 0, field 6, handled like notifyType: an unmatched number
                        // goes to unknownFields under field 6.
                        case 48: {
                            int rawValue = input.readEnum();
                            MqttPublishPayload.NotificationInfo.SkipType value = MqttPublishPayload.NotificationInfo.SkipType.valueOf(rawValue);
                            if (value == null) {
                                unknownFields.mergeVarintField(6, rawValue);
                            } else {
                                bitField0_ |= 0x00000020;
                                skipType_ = value;
                            }
                            break;
                        }
                        // 58 = (7 << 3) | 2, field 7. These bytes are never decoded as text.
                        case 58: {
                            bitField0_ |= 0x00000040;
                            skipContent_ = input.readBytes();
                            break;
                        }
                        // 64 = (8 << 3) | 0, field 8, a varint read as a boolean.
                        case 64: {
                            bitField0_ |= 0x00000080;
                            showTime_ = input.readBool();
                            break;
                        }
                        // 72 = (9 << 3) | 0, field 9, a 64-bit signed varint.
                        case 72: {
                            bitField0_ |= 0x00000100;
                            delayTime_ = input.readInt64();
                            break;
                        }
                        // 80 = (10 << 3) | 0, field 10, a 32-bit signed varint.
                        case 80: {
                            bitField0_ |= 0x00000200;
                            networkShow_ = input.readInt32();
                            break;
                        }
                        // 90 = (11 << 3) | 2, field 11, stored as undecoded bytes like the other
                        // text fields.
                        case 90: {
                            bitField0_ |= 0x00000400;
                            purePicUrl_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The exception carries this partly filled message, so
                // Builder.mergeFrom(CodedInputStream) can still merge whatever fields were read
                // before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Other I/O failures are rewrapped, so callers only ever see
                // InvalidProtocolBufferException, and it carries the partial message too.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // This runs on success and on failure alike, so a partial message handed out with
                // an exception already holds the unknown fields collected up to that point.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        /**
         * Reads a static field of the outer class. The first such access triggers the outer
         * class's static initializer, which assigns the field through the descriptor assigner at
         * the end of the file.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return MqttPublishPayload.internal_static_com_vivo_push_core_proto_NotificationInfo_descriptor;
        }
        /**
         * The library uses this table for reflective access. ensureFieldAccessorsInitialized binds
         * the names listed in the outer static block to this class's and the Builder's methods the
         * first time it is needed.
         */
        @Override
        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return MqttPublishPayload.internal_static_com_vivo_push_core_proto_NotificationInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            MqttPublishPayload.NotificationInfo.class, MqttPublishPayload.NotificationInfo.Builder.class);
        }
        /**
         * Every static parseFrom overload delegates to this object. parsePartialFrom runs the
         * parsing constructor with no required-field check, while the library's parseFrom methods
         * add that check and fail if title or content is missing.
         */
        public static final Parser<NotificationInfo> PARSER =
                new com.google.protobuf.AbstractParser<NotificationInfo>() {
                    // Partial parse: a message missing required fields is returned as is, and the
                    // caller decides whether to check isInitialized.
                    public NotificationInfo parsePartialFrom(
                            com.google.protobuf.CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new NotificationInfo(input, extensionRegistry);
                    }
                };
        @Override
        public Parser<NotificationInfo> getParserForType() {
            return PARSER;
        }
        /**
         * Adds up the encoded length of each present field plus the unknown fields, then caches
         * the total. For example, title "Hi" alone costs 1 tag byte + 1 length byte + 2 data bytes
         * = 4.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            // -1 marks a size not yet computed; any other value is returned straight from the
            // cache.
            if (size != -1) return size;
            size = 0;
            // Only the presence bit matters here. A field explicitly set to its default value,
            // such as an empty title, is still counted and written.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                // getTitleBytes may encode a cached String into a ByteString and store it, so the
                // later writeTo reuses the same bytes without encoding again.
                size += CodedOutputStream
                        .computeBytesSize(1, getTitleBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeBytesSize(2, getContentBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeBytesSize(3, getIconUrlBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeBytesSize(4, getCoverUrlBytes());
            }
            // Enums are encoded as their number. For example, BELL (2) in field 5 takes 2 bytes:
            // one tag byte and one varint byte.
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                        .computeEnumSize(5, notifyType_.getNumber());
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += CodedOutputStream
                        .computeEnumSize(6, skipType_.getNumber());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                size += CodedOutputStream
                        .computeBytesSize(7, skipContent_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                size += CodedOutputStream
                        .computeBoolSize(8, showTime_);
            }
            // For example, a delayTime of 1000 needs 1 tag byte + 2 varint bytes = 3.
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                size += CodedOutputStream
                        .computeInt64Size(9, delayTime_);
            }
            // A negative int32 is sign-extended to 64 bits on the wire, so -1 takes 10 varint
            // bytes plus the tag byte, 11 in all.
            if (((bitField0_ & 0x00000200) == 0x00000200)) {
                size += CodedOutputStream
                        .computeInt32Size(10, networkShow_);
            }
            if (((bitField0_ & 0x00000400) == 0x00000400)) {
                size += CodedOutputStream
                        .computeBytesSize(11, getPurePicUrlBytes());
            }
            // Unknown fields are counted last, matching the order in which writeTo emits them.
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }
        private static final long serialVersionUID = 0L;
        /**
         * Hands Java serialization to the library's replacement object, which stores the encoded
         * bytes rather than these fields.
         */
        @Override
        protected Object
        writeReplace() throws java.io.ObjectStreamException {
            return super.writeReplace();
        }
        /**
         * Parses an entire buffer as one message. It throws InvalidProtocolBufferException on
         * malformed input or when title or content is absent.
         */
        public static NotificationInfo parseFrom(
                com.google.protobuf.ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static NotificationInfo parseFrom(
                com.google.protobuf.ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Same as the ByteString overload, but reads from a byte array.
         */
        public static NotificationInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static NotificationInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Consumes the stream to its end as a single message, so it cannot be used for several
         * messages in a row.
         */
        public static NotificationInfo parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static NotificationInfo parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix and then exactly that many bytes, so several messages can
         * follow one another in one stream. Returns null when the stream is already at its end.
         */
        public static NotificationInfo parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static NotificationInfo parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        /**
         * Parses from the stream's current position up to an end tag or the end of its input.
         */
        public static NotificationInfo parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static NotificationInfo parseFrom(
                com.google.protobuf.CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Starts an empty builder in which every presence bit is clear.
         */
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Pre-fills a new builder with the prototype's set fields and unknown fields; fields not
         * set in the prototype stay unset.
         */
        public static Builder newBuilder(MqttPublishPayload.NotificationInfo prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }
        /**
         * Called by the library when this message is edited as the child of another builder;
         * changes are reported to the parent through onChanged.
         */
        @Override
        protected Builder newBuilderForType(
                GeneratedMessage.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Mutable counterpart of NotificationInfo, with its own bitField0_ and value slots. Each
         * setter sets the presence bit and calls onChanged, and object-typed setters reject null
         * with NullPointerException.
         */
        public static final class Builder extends
                GeneratedMessage.Builder
                <Builder> implements MqttPublishPayload.NotificationInfoOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return MqttPublishPayload.internal_static_com_vivo_push_core_proto_NotificationInfo_descriptor;
            }
            @Override
            protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return MqttPublishPayload.internal_static_com_vivo_push_core_proto_NotificationInfo_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                MqttPublishPayload.NotificationInfo.class, MqttPublishPayload.NotificationInfo.Builder.class);
            }

            /**
             * Plain builder with no parent, used by create() and therefore by newBuilder().
             */
            private Builder() {
                maybeForceBuilderInitialization();
            }

            /**
             * Builder attached to a parent; the parent is told of changes made here.
             */
            private Builder(
                    GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }
            /**
             * Single construction point used by newBuilder and clone.
             */
            private static Builder create() {
                return new Builder();
            }
            /**
             * Restores every field to the same default that initFields gives a message and clears
             * all eleven presence bits.
             */
            public Builder clear() {
                // The superclass clear also drops the builder's unknown fields.
                super.clear();
                title_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                content_ = "";
                bitField0_ = (bitField0_ & ~0x00000002);
                iconUrl_ = "";
                bitField0_ = (bitField0_ & ~0x00000004);
                coverUrl_ = "";
                bitField0_ = (bitField0_ & ~0x00000008);
                notifyType_ = MqttPublishPayload.NotificationInfo.NotifyType.UNDEFINED;
                bitField0_ = (bitField0_ & ~0x00000010);
                skipType_ = MqttPublishPayload.NotificationInfo.SkipType.UNKNOWN;
                bitField0_ = (bitField0_ & ~0x00000020);
                skipContent_ = com.google.protobuf.ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000040);
                showTime_ = false;
                bitField0_ = (bitField0_ & ~0x00000080);
                delayTime_ = 0L;
                bitField0_ = (bitField0_ & ~0x00000100);
                networkShow_ = 0;
                bitField0_ = (bitField0_ & ~0x00000200);
                purePicUrl_ = "";
                bitField0_ = (bitField0_ & ~0x00000400);
                return this;
            }
            /**
             * Copies by building a partial message and merging it into a fresh builder. mergeFrom
             * copies only set fields, so presence bits carry over exactly and unset fields stay
             * unset.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

                        public final com.google.protobuf.AbstractMessageLite.Builder clone_2() {
                return clone();
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return MqttPublishPayload.internal_static_com_vivo_push_core_proto_NotificationInfo_descriptor;
            }

            public MqttPublishPayload.NotificationInfo getDefaultInstanceForType() {
                return MqttPublishPayload.NotificationInfo.getDefaultInstance();
            }

            /**
             * Same as buildPartial, except that it throws UninitializedMessageException when title
             * or content is unset.
             */
            public MqttPublishPayload.NotificationInfo build() {
                MqttPublishPayload.NotificationInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies every value, set or not, but only the presence bits that are set. An unset
             * slot always holds the default, so the result reads the same either way. The values
             * are shared references; String and ByteString are immutable.
             */
            public MqttPublishPayload.NotificationInfo buildPartial() {
                MqttPublishPayload.NotificationInfo result = new MqttPublishPayload.NotificationInfo(this);
                // Bits are carried over one by one rather than copying the whole int, so only the
                // eleven defined bits can reach the message.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.title_ = title_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.content_ = content_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.iconUrl_ = iconUrl_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.coverUrl_ = coverUrl_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.notifyType_ = notifyType_;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.skipType_ = skipType_;
                if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                    to_bitField0_ |= 0x00000040;
                }
                result.skipContent_ = skipContent_;
                if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                    to_bitField0_ |= 0x00000080;
                }
                result.showTime_ = showTime_;
                if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
                    to_bitField0_ |= 0x00000100;
                }
                result.delayTime_ = delayTime_;
                if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
                    to_bitField0_ |= 0x00000200;
                }
                result.networkShow_ = networkShow_;
                if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
                    to_bitField0_ |= 0x00000400;
                }
                result.purePicUrl_ = purePicUrl_;
                // Assigned after construction; the message's own bitField0_ starts at 0, and this
                // is the only place it is set on this path.
                result.bitField0_ = to_bitField0_;
                // Tells the library a message has been built from this builder.
                onBuilt();
                return result;
            }

            /**
             * Takes the typed fast path for a NotificationInfo. Any other message goes to the
             * library's reflective merge, which matches fields by descriptor.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof MqttPublishPayload.NotificationInfo) {
                    return mergeFrom((MqttPublishPayload.NotificationInfo)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Overwrites only the fields the other message has set; fields it lacks keep this
             * builder's current values. Merging the default instance returns at once, since none
             * of its bits are set.
             */
            public Builder mergeFrom(MqttPublishPayload.NotificationInfo other) {
                if (other == MqttPublishPayload.NotificationInfo.getDefaultInstance()) return this;
                // The raw slot is copied as is, String or ByteString, so no text conversion
                // happens during a merge. onChanged is called directly instead of going through
                // setTitle.
                if (other.hasTitle()) {
                    bitField0_ |= 0x00000001;
                    title_ = other.title_;
                    onChanged();
                }
                if (other.hasContent()) {
                    bitField0_ |= 0x00000002;
                    content_ = other.content_;
                    onChanged();
                }
                if (other.hasIconUrl()) {
                    bitField0_ |= 0x00000004;
                    iconUrl_ = other.iconUrl_;
                    onChanged();
                }
                if (other.hasCoverUrl()) {
                    bitField0_ |= 0x00000008;
                    coverUrl_ = other.coverUrl_;
                    onChanged();
                }
                // Enum and scalar fields go through their setters, which set the bit and notify in
                // one step.
                if (other.hasNotifyType()) {
                    setNotifyType(other.getNotifyType());
                }
                if (other.hasSkipType()) {
                    setSkipType(other.getSkipType());
                }
                if (other.hasSkipContent()) {
                    setSkipContent(other.getSkipContent());
                }
                if (other.hasShowTime()) {
                    setShowTime(other.getShowTime());
                }
                if (other.hasDelayTime()) {
                    setDelayTime(other.getDelayTime());
                }
                if (other.hasNetworkShow()) {
                    setNetworkShow(other.getNetworkShow());
                }
                if (other.hasPurePicUrl()) {
                    bitField0_ |= 0x00000400;
                    purePicUrl_ = other.purePicUrl_;
                    onChanged();
                }
                // Unknown fields from the other message are merged in, not replaced.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Builder check, recomputed on every call because the builder can still change. It is
             * true only when both title and content are set.
             */
            public final boolean isInitialized() {
                if (!hasTitle()) {

                    return false;
                }
                if (!hasContent()) {

                    return false;
                }
                return true;
            }

            /**
             * Parses one message from the stream and merges it into this builder. If parsing
             * fails, the partial message attached to the exception is still merged before the
             * exception is rethrown, so fields read before the error are kept.
             */
            public Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                MqttPublishPayload.NotificationInfo parsedMessage = null;
                try {
                    parsedMessage = MqttPublishPayload.NotificationInfo.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // Recovers whatever the parsing constructor had filled in before it failed.
                    parsedMessage = (MqttPublishPayload.NotificationInfo) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    // Null only when no message object was produced at all, in which case there is
                    // nothing to merge.
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            /**
             * Builder presence bits, with the same layout as the message: bit 0 (0x1) is title,
             * through bit 10 (0x400) for purePicUrl.
             */
            private int bitField0_;
            /**
             * Holds either a String or a ByteString and starts as the empty String, so an unset
             * title reads as "".
             */
            private Object title_ = "";
            public boolean hasTitle() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }
            /**
             * Decodes stored bytes and always caches the String, unlike the message getter, which
             * keeps the bytes when they are not valid UTF-8.
             */
            public String getTitle() {
                Object ref = title_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    title_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * Stores the String form; it is encoded only if getTitleBytes or a build-and-write
             * needs bytes.
             */
            public Builder setTitle(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                title_ = value;
                onChanged();
                return this;
            }

            /**
             * Encodes the String to UTF-8 once and caches the bytes. A later getTitle decodes them
             * again into a String.
             */
            public com.google.protobuf.ByteString
            getTitleBytes() {
                Object ref = title_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                    title_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }
            /**
             * Stores the bytes exactly as given, with no UTF-8 check.
             */
            public Builder setTitleBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                title_ = value;
                onChanged();
                return this;
            }

            /**
             * Resets the slot to the default instance's title, the empty string, and clears the
             * bit. build() then fails until title is set again.
             */
            public Builder clearTitle() {
                bitField0_ = (bitField0_ & ~0x00000001);
                title_ = getDefaultInstance().getTitle();
                onChanged();
                return this;
            }

            /**
             * Same String-or-ByteString slot as title_, with presence at bit 1 (0x2); content is
             * the second required field.
             */
            private Object content_ = "";
            public boolean hasContent() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }
            public String getContent() {
                Object ref = content_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    content_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * Sets the required content field. Along with setTitle, this is needed before build()
             * succeeds.
             */
            public Builder setContent(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                content_ = value;
                onChanged();
                return this;
            }

            public com.google.protobuf.ByteString
            getContentBytes() {
                Object ref = content_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                    content_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * Accepts raw bytes without a UTF-8 check, exactly like setTitleBytes.
             */
            public Builder setContentBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                content_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears a required field, so build() throws until content is set again.
             */
            public Builder clearContent() {
                bitField0_ = (bitField0_ & ~0x00000002);
                content_ = getDefaultInstance().getContent();
                onChanged();
                return this;
            }

            /**
             * Optional text field, presence at bit 2 (0x4), using the same lazy
             * String-or-ByteString slot.
             */
            private Object iconUrl_ = "";

            public boolean hasIconUrl() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            public String getIconUrl() {
                Object ref = iconUrl_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    iconUrl_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public Builder setIconUrl(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                // Bit 2 marks iconUrl as present, even for an empty string.
                bitField0_ |= 0x00000004;
                iconUrl_ = value;
                onChanged();
                return this;
            }

            public com.google.protobuf.ByteString
            getIconUrlBytes() {
                Object ref = iconUrl_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                    iconUrl_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            public Builder setIconUrlBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                iconUrl_ = value;
                onChanged();
                return this;
            }

            public Builder clearIconUrl() {
                bitField0_ = (bitField0_ & ~0x00000004);
                iconUrl_ = getDefaultInstance().getIconUrl();
                onChanged();
                return this;
            }

            /**
             * Optional text field, presence at bit 3 (0x8).
             */
            private Object coverUrl_ = "";

            public boolean hasCoverUrl() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }

            public String getCoverUrl() {
                Object ref = coverUrl_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    coverUrl_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public Builder setCoverUrl(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                coverUrl_ = value;
                onChanged();
                return this;
            }

            public com.google.protobuf.ByteString
            getCoverUrlBytes() {
                Object ref = coverUrl_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                    coverUrl_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            public Builder setCoverUrlBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                coverUrl_ = value;
                onChanged();
                return this;
            }

            public Builder clearCoverUrl() {
                bitField0_ = (bitField0_ & ~0x00000008);
                coverUrl_ = getDefaultInstance().getCoverUrl();
                onChanged();
                return this;
            }

            /**
             * Defaults to UNDEFINED (0). Only hasNotifyType tells an explicitly set UNDEFINED
             * apart from no value.
             */
            private MqttPublishPayload.NotificationInfo.NotifyType notifyType_ = MqttPublishPayload.NotificationInfo.NotifyType.UNDEFINED;

            public boolean hasNotifyType() {
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }

            public MqttPublishPayload.NotificationInfo.NotifyType getNotifyType() {
                return notifyType_;
            }

            /**
             * Stores a known constant only; the builder cannot hold an enum number without a
             * constant, since such numbers stay among the unknown fields.
             */
            public Builder setNotifyType(MqttPublishPayload.NotificationInfo.NotifyType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                notifyType_ = value;
                onChanged();
                return this;
            }

            /**
             * Resets to UNDEFINED and clears bit 4 (0x10).
             */
            public Builder clearNotifyType() {
                bitField0_ = (bitField0_ & ~0x00000010);
                notifyType_ = MqttPublishPayload.NotificationInfo.NotifyType.UNDEFINED;
                onChanged();
                return this;
            }

            /**
             * Defaults to UNKNOWN (0), presence at bit 5 (0x20).
             */
            private MqttPublishPayload.NotificationInfo.SkipType skipType_ = MqttPublishPayload.NotificationInfo.SkipType.UNKNOWN;

            public boolean hasSkipType() {
                return ((bitField0_ & 0x00000020) == 0x00000020);
            }

            public MqttPublishPayload.NotificationInfo.SkipType getSkipType() {
                return skipType_;
            }

            public Builder setSkipType(MqttPublishPayload.NotificationInfo.SkipType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                skipType_ = value;
                onChanged();
                return this;
            }

            public Builder clearSkipType() {
                bitField0_ = (bitField0_ & ~0x00000020);
                skipType_ = MqttPublishPayload.NotificationInfo.SkipType.UNKNOWN;
                onChanged();
                return this;
            }

            /**
             * Raw bytes with no text form, defaulting to the empty ByteString, presence at bit 6
             * (0x40).
             */
            private com.google.protobuf.ByteString skipContent_ = com.google.protobuf.ByteString.EMPTY;

            public boolean hasSkipContent() {
                return ((bitField0_ & 0x00000040) == 0x00000040);
            }

            public com.google.protobuf.ByteString getSkipContent() {
                return skipContent_;
            }

            /**
             * The ByteString is stored by reference, which needs no copy because ByteString is
             * immutable.
             */
            public Builder setSkipContent(com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000040;
                skipContent_ = value;
                onChanged();
                return this;
            }

            /**
             * Resets to the default instance's value, the empty ByteString.
             */
            public Builder clearSkipContent() {
                bitField0_ = (bitField0_ & ~0x00000040);
                skipContent_ = getDefaultInstance().getSkipContent();
                onChanged();
                return this;
            }

            /**
             * Primitive boolean, default false, presence at bit 7 (0x80); setting false still
             * counts as present.
             */
            private boolean showTime_;

            public boolean hasShowTime() {
                return ((bitField0_ & 0x00000080) == 0x00000080);
            }

            public boolean getShowTime() {
                return showTime_;
            }

            /**
             * There is no null check, because the value is a primitive.
             */
            public Builder setShowTime(boolean value) {
                bitField0_ |= 0x00000080;
                showTime_ = value;
                onChanged();
                return this;
            }

            public Builder clearShowTime() {
                bitField0_ = (bitField0_ & ~0x00000080);
                showTime_ = false;
                onChanged();
                return this;
            }

            /**
             * 64-bit value, default 0, presence at bit 8 (0x100).
             */
            private long delayTime_;

            public boolean hasDelayTime() {
                return ((bitField0_ & 0x00000100) == 0x00000100);
            }

            public long getDelayTime() {
                return delayTime_;
            }

            /**
             * Setting 0 marks the field present, so it is written to the wire even though it
             * equals the default.
             */
            public Builder setDelayTime(long value) {
                bitField0_ |= 0x00000100;
                delayTime_ = value;
                onChanged();
                return this;
            }

            public Builder clearDelayTime() {
                bitField0_ = (bitField0_ & ~0x00000100);
                delayTime_ = 0L;
                onChanged();
                return this;
            }

            /**
             * 32-bit value, default 0, presence at bit 9 (0x200).
             */
            private int networkShow_;

            public boolean hasNetworkShow() {
                return ((bitField0_ & 0x00000200) == 0x00000200);
            }

            public int getNetworkShow() {
                return networkShow_;
            }

            public Builder setNetworkShow(int value) {
                bitField0_ |= 0x00000200;
                networkShow_ = value;
                onChanged();
                return this;
            }

            public Builder clearNetworkShow() {
                bitField0_ = (bitField0_ & ~0x00000200);
                networkShow_ = 0;
                onChanged();
                return this;
            }

            /**
             * Optional text field, presence at bit 10 (0x400), the highest bit this builder uses.
             */
            private Object purePicUrl_ = "";

            public boolean hasPurePicUrl() {
                return ((bitField0_ & 0x00000400) == 0x00000400);
            }

            public String getPurePicUrl() {
                Object ref = purePicUrl_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    purePicUrl_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public Builder setPurePicUrl(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000400;
                purePicUrl_ = value;
                onChanged();
                return this;
            }

            public com.google.protobuf.ByteString
            getPurePicUrlBytes() {
                Object ref = purePicUrl_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                    purePicUrl_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            public Builder setPurePicUrlBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000400;
                purePicUrl_ = value;
                onChanged();
                return this;
            }

            public Builder clearPurePicUrl() {
                bitField0_ = (bitField0_ & ~0x00000400);
                purePicUrl_ = getDefaultInstance().getPurePicUrl();
                onChanged();
                return this;
            }
        }
        static {
            // Builds the shared default instance. The noInit constructor leaves the value slots
            // null, so initFields must run before anything reads them; all presence bits stay 0.
            defaultInstance = new NotificationInfo(true);
            defaultInstance.initFields();
        }
        /**
         * Each constant holds an index, its position in the descriptor's value list, and a value,
         * its wire number. The two are equal here, but getValueDescriptor uses index while
         * getNumber and valueOf(int) use value.
         */
        public enum NotifyType
                implements ProtocolMessageEnum {
            UNDEFINED(0, 0),
            NOTHING(1, 1),
            BELL(2, 2),
            SHAKE(3, 3),
            BOTH(4, 4),
            ;
            public static final int UNDEFINED_VALUE = 0;
            public static final int NOTHING_VALUE = 1;
            public static final int BELL_VALUE = 2;
            public static final int SHAKE_VALUE = 3;
            public static final int BOTH_VALUE = 4;
            public final int getNumber() { return value; }
            /**
             * Maps a wire number to a constant. Returning null for an unknown number is what lets
             * the parse loop divert such values into the unknown fields.
             */
            public static NotifyType valueOf(int value) {
                switch (value) {
                    case 0: return UNDEFINED;
                    case 1: return NOTHING;
                    case 2: return BELL;
                    case 3: return SHAKE;
                    case 4: return BOTH;
                    // Null rather than an exception, so out-of-range numbers such as 5 do not
                    // abort a parse.
                    default: return null;
                }
            }
            /**
             * Number-to-constant lookup for the library; it shares valueOf's null result for
             * unknown numbers.
             */
            public static Internal.EnumLiteMap<NotifyType>
            internalGetValueMap() {
                return internalValueMap;
            }
            private static com.google.protobuf.Internal.EnumLiteMap<NotifyType>
                    internalValueMap =
                    new com.google.protobuf.Internal.EnumLiteMap<NotifyType>() {
                        public NotifyType findValueByNumber(int number) {
                            return NotifyType.valueOf(number);
                        }
                    };
            /**
             * Looks up the descriptor for this constant by its index within the enum's value list.
             */
            public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
                return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(index);
            }
            public final Descriptors.EnumDescriptor
            getDescriptorForType() {
                return getDescriptor();
            }
            public static final Descriptors.EnumDescriptor
            getDescriptor() {
                // NotifyType is enum type 0 in NotificationInfo's descriptor and SkipType is type
                // 1, so these positions must follow the order of the enum declarations in the
                // schema.
                return (Descriptors.EnumDescriptor) MqttPublishPayload.NotificationInfo.getDescriptor().getEnumTypes().get(0);
            }
            /**
             * Cached once, because values() returns a fresh array on each call.
             */
            private static final NotifyType[] VALUES = values();
            public static NotifyType valueOf(
                    Descriptors.EnumValueDescriptor desc) {
                // Rejects a value descriptor from any other enum type before indexing, so the
                // array lookup cannot return an unrelated constant.
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException(
                            "EnumValueDescriptor is not for this type.");
                }
                // Uses the descriptor's index, not its number, to pick the constant.
                return VALUES[desc.getIndex()];
            }
            private final int index;
            private final int value;
            private NotifyType(int index, int value) {
                this.index = index;
                this.value = value;
            }
        }
        /**
         * Same index/value layout as NotifyType, with four constants numbered 0 through 3.
         */
        public enum SkipType
                implements ProtocolMessageEnum {
            UNKNOWN(0, 0),
            OPENAPP(1, 1),
            OPENURL(2, 2),
            CUSTOM(3, 3),
            ;
            public static final int UNKNOWN_VALUE = 0;
            public static final int OPENAPP_VALUE = 1;
            public static final int OPENURL_VALUE = 2;
            public static final int CUSTOM_VALUE = 3;
            public final int getNumber() { return value; }
            /**
             * Unknown numbers give null, which the parse loop keeps under field 6 of the unknown
             * fields.
             */
            public static SkipType valueOf(int value) {
                switch (value) {
                    case 0: return UNKNOWN;
                    case 1: return OPENAPP;
                    case 2: return OPENURL;
                    case 3: return CUSTOM;
                    default: return null;
                }
            }
            public static Internal.EnumLiteMap<SkipType>
            internalGetValueMap() {
                return internalValueMap;
            }
            private static com.google.protobuf.Internal.EnumLiteMap<SkipType>
                    internalValueMap =
                    new com.google.protobuf.Internal.EnumLiteMap<SkipType>() {
                        public SkipType findValueByNumber(int number) {
                            return SkipType.valueOf(number);
                        }
                    };
            public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
                return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(index);
            }
            public final Descriptors.EnumDescriptor
            getDescriptorForType() {
                return getDescriptor();
            }
            public static final Descriptors.EnumDescriptor
            getDescriptor() {
                // Position 1 among NotificationInfo's enum types, right after NotifyType.
                return (Descriptors.EnumDescriptor) MqttPublishPayload.NotificationInfo.getDescriptor().getEnumTypes().get(1);
            }
            private static final SkipType[] VALUES = values();
            public static SkipType valueOf(
                    Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException(
                            "EnumValueDescriptor is not for this type.");
                }
                return VALUES[desc.getIndex()];
            }
            private final int index;
            private final int value;
            private SkipType(int index, int value) {
                this.index = index;
                this.value = value;
            }
        }
        /**
         * Message presence bits, set by the parse loop or copied by buildPartial. Bit n means
         * field n+1 is present; for example, 0x10 (bit 4) marks notifyType, field 5.
         */
        private int bitField0_;
        /**
         * The field number that goes into the tag: with the length-delimited type it gives (1 <<
         * 3) | 2 = 10, the tag the parse loop matches.
         */
        public static final int TITLE_FIELD_NUMBER = 1;
        /**
         * After parsing this holds a ByteString until getTitle decodes it; after a build it holds
         * whatever form the builder had.
         */
        private Object title_;
        public boolean hasTitle() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * Decodes on demand. The String is cached only when the bytes are valid UTF-8, so invalid
         * input keeps its exact bytes for re-serialization and is decoded afresh on each call,
         * with malformed sequences replaced.
         */
        public String getTitle() {
            Object ref = title_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                // Caching invalid text would lose the original bytes the next time the message is
                // written.
                if (bs.isValidUtf8()) {
                    title_ = s;
                }
                return s;
            }
        }
        /**
         * Encodes a String slot once and keeps the bytes, so both getSerializedSize and writeTo
         * reuse the same encoding.
         */
        public com.google.protobuf.ByteString
        getTitleBytes() {
            Object ref = title_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                title_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }
        public static final int CONTENT_FIELD_NUMBER = 2;
        private Object content_;
        public boolean hasContent() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        /**
         * Same lazy decoding rule as getTitle: the String is cached only for valid UTF-8.
         */
        public String getContent() {
            Object ref = content_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    content_ = s;
                }
                return s;
            }
        }
        public com.google.protobuf.ByteString
        getContentBytes() {
            Object ref = content_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                content_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }
        public static final int ICONURL_FIELD_NUMBER = 3;
        private Object iconUrl_;
        public boolean hasIconUrl() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        public String getIconUrl() {
            Object ref = iconUrl_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    iconUrl_ = s;
                }
                return s;
            }
        }
        public com.google.protobuf.ByteString
        getIconUrlBytes() {
            Object ref = iconUrl_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                iconUrl_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }
        public static final int COVERURL_FIELD_NUMBER = 4;
        private Object coverUrl_;
        public boolean hasCoverUrl() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        public String getCoverUrl() {
            Object ref = coverUrl_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    coverUrl_ = s;
                }
                return s;
            }
        }
        // Resets the stored value and its presence bit; the size is computed again.
        public final void clearCoverUrl() {
            bitField0_ = (bitField0_ & ~0x00000008);
            coverUrl_ = "";
            memoizedSerializedSize = -1;
        }
        public com.google.protobuf.ByteString
        getCoverUrlBytes() {
            Object ref = coverUrl_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                coverUrl_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }
        /**
         * Field number 5; as a varint this gives tag 40.
         */
        public static final int NOTIFYTYPE_FIELD_NUMBER = 5;
        private NotifyType notifyType_;

        public boolean hasNotifyType() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        /**
         * UNDEFINED when the field was absent or when its number had no constant; check
         * hasNotifyType to tell those cases apart.
         */
        public NotifyType getNotifyType() {
            return notifyType_;
        }

        public static final int SKIPTYPE_FIELD_NUMBER = 6;
        private SkipType skipType_;

        public boolean hasSkipType() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }

        public SkipType getSkipType() {
            return skipType_;
        }

        public static final int SKIPCONTENT_FIELD_NUMBER = 7;
        private com.google.protobuf.ByteString skipContent_;

        public boolean hasSkipContent() {
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }

        /**
         * Returned as stored; ByteString is immutable, so callers cannot change the message
         * through it.
         */
        public com.google.protobuf.ByteString getSkipContent() {
            return skipContent_;
        }

        public static final int SHOWTIME_FIELD_NUMBER = 8;
        private boolean showTime_;

        public boolean hasShowTime() {
            return ((bitField0_ & 0x00000080) == 0x00000080);
        }

        public boolean getShowTime() {
            return showTime_;
        }

        public static final int DELAYTIME_FIELD_NUMBER = 9;
        private long delayTime_;

        public boolean hasDelayTime() {
            return ((bitField0_ & 0x00000100) == 0x00000100);
        }

        public long getDelayTime() {
            return delayTime_;
        }

        public static final int NETWORKSHOW_FIELD_NUMBER = 10;
        private int networkShow_;

        public boolean hasNetworkShow() {
            return ((bitField0_ & 0x00000200) == 0x00000200);
        }

        public int getNetworkShow() {
            return networkShow_;
        }

        public static final int PUREPICURL_FIELD_NUMBER = 11;
        private Object purePicUrl_;
        public boolean hasPurePicUrl() {
            return ((bitField0_ & 0x00000400) == 0x00000400);
        }
        public String getPurePicUrl() {
            Object ref = purePicUrl_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    purePicUrl_ = s;
                }
                return s;
            }
        }
        // Resets the stored value and its presence bit; the size is computed again.
        public final void clearPurePicUrl() {
            bitField0_ = (bitField0_ & ~0x00000400);
            purePicUrl_ = "";
            memoizedSerializedSize = -1;
        }
        public com.google.protobuf.ByteString
        getPurePicUrlBytes() {
            Object ref = purePicUrl_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                purePicUrl_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * Gives every field its schema default. The parsing constructor calls it first, as does
         * the default-instance setup, and Builder.clear resets to the same values.
         */
        private void initFields() {
            title_ = "";
            content_ = "";
            iconUrl_ = "";
            coverUrl_ = "";
            notifyType_ = MqttPublishPayload.NotificationInfo.NotifyType.UNDEFINED;
            skipType_ = MqttPublishPayload.NotificationInfo.SkipType.UNKNOWN;
            skipContent_ = com.google.protobuf.ByteString.EMPTY;
            showTime_ = false;
            delayTime_ = 0L;
            networkShow_ = 0;
            purePicUrl_ = "";
        }

        /**
         * Cached result of the required-field check: -1 not yet computed, 0 missing a field, 1
         * complete.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Checks title and then content. The first one missing stops the check, and the answer is
         * cached for later calls.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            if (!hasTitle()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasContent()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes present fields in ascending field-number order and then the unknown fields.
         */
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Computes and caches the size before anything is written; the returned value is not
            // needed here.
            getSerializedSize();
            // These presence checks must stay in step with getSerializedSize, or the bytes written
            // would no longer match the size reported for length prefixes.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getTitleBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, getContentBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(3, getIconUrlBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeBytes(4, getCoverUrlBytes());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeEnum(5, notifyType_.getNumber());
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeEnum(6, skipType_.getNumber());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                output.writeBytes(7, skipContent_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                output.writeBool(8, showTime_);
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                output.writeInt64(9, delayTime_);
            }
            if (((bitField0_ & 0x00000200) == 0x00000200)) {
                output.writeInt32(10, networkShow_);
            }
            if (((bitField0_ & 0x00000400) == 0x00000400)) {
                output.writeBytes(11, getPurePicUrlBytes());
            }
            // Unknown fields go last, after all known fields, whatever their field numbers.
            getUnknownFields().writeTo(output);
        }

        /**
         * Shares the -1 "not computed" convention with getSerializedSize.
         */
        private int memoizedSerializedSize = -1;

    }

    /**
     * Read view shared by MessageInfo and its Builder, covering nine fields with the same
     * hasX/getX pairing as the notification interface.
     */
    public interface MessageInfoOrBuilder extends MessageOrBuilder {
        boolean hasMessageType();
        MqttPublishPayload.MessageInfo.MessageType getMessageType();
        boolean hasPushMessage();
        /**
         * The payload is raw bytes and is never decoded in this class.
         */
        com.google.protobuf.ByteString getPushMessage();
        boolean hasTimeOut();
        long getTimeOut();
        boolean hasAppVersion();
        String getAppVersion();
        com.google.protobuf.ByteString
        getAppVersionBytes();
        boolean hasSdkVersion();
        String getSdkVersion();
        com.google.protobuf.ByteString
        getSdkVersionBytes();
        boolean hasSignature();
        String getSignature();
        com.google.protobuf.ByteString
        getSignatureBytes();
        boolean hasTargetType();
        MqttPublishPayload.MessageInfo.TargetType getTargetType();
        boolean hasTargetContent();
        String getTargetContent();
        com.google.protobuf.ByteString
        getTargetContentBytes();
        boolean hasAppId();
        int getAppId();
    }
    /**
     * Message form with nine fields, three of them required: messageType, pushMessage and timeOut.
     * Parsing, building and writing follow the same scheme as NotificationInfo.
     */
    public static final class MessageInfo extends
            GeneratedMessage implements MessageInfoOrBuilder {
        /**
         * Used by Builder.buildPartial, which fills the values and presence bits after this
         * returns.
         */
        private MessageInfo(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }
        /**
         * Only for the default instance; the static block at the end of this class fills its
         * values through initFields.
         */
        private MessageInfo(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
        private static final MessageInfo defaultInstance;
        public static MessageInfo getDefaultInstance() {
            return defaultInstance;
        }

        public MessageInfo getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Unrecognized fields and unmatched enum numbers, written back out after the known fields.
         */
        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }
        /**
         * Same parse loop as NotificationInfo: defaults first, then one branch per tag, with the
         * last occurrence of a field winning.
         */
        private MessageInfo(
                com.google.protobuf.CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Defaults must be in place before the loop, since fields absent from the input are
            // never assigned in it.
            initFields();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // A tag of 0 means the input has ended.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0: {
                            done = true;
                            break;
                        }
                        // Stores unrecognized fields, and stops only on an end-group tag.
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // 8 = (1 << 3) | 0, the varint enum for field 1.
                        case 8: {
                            int rawValue = input.readEnum();
                            MqttPublishPayload.MessageInfo.MessageType value = MqttPublishPayload.MessageInfo.MessageType.valueOf(rawValue);
                            // An unmatched number is kept under field 1 of the unknown fields,
                            // leaving hasMessageType false. A message parsed this way then fails
                            // the required-field check.
                            if (value == null) {
                                unknownFields.mergeVarintField(1, rawValue);
                            } else {
                                bitField0_ |= 0x00000001;
                                messageType_ = value;
                            }
                            break;
                        }
                        // 18 = (2 << 3) | 2, the pushMessage bytes, kept as a ByteString.
                        case 18: {
                            bitField0_ |= 0x00000002;
                            pushMessage_ = input.readBytes();
                            break;
                        }
                        // 24 = (3 << 3) | 0, timeOut as a 64-bit varint.
                        case 24: {
                            bitField0_ |= 0x00000004;
                            timeOut_ = input.readInt64();
                            break;
                        }
                        // 34 = (4 << 3) | 2, appVersion, stored undecoded.
                        case 34: {
                            bitField0_ |= 0x00000008;
                            appVersion_ = input.readBytes();
                            break;
                        }
                        // 42 = (5 << 3) | 2, sdkVersion.
                        case 42: {
                            bitField0_ |= 0x00000010;
                            sdkVersion_ = input.readBytes();
                            break;
                        }
                        // 50 = (6 << 3) | 2, signature, stored as undecoded bytes like the other
                        // text fields.
                        case 50: {
                            bitField0_ |= 0x00000020;
                            signature_ = input.readBytes();
                            break;
                        }
                        // 56 = (7 << 3) | 0, the targetType enum; unmatched numbers go to the
                        // unknown fields under field 7.
                        case 56: {
                            int rawValue = input.readEnum();
                            MqttPublishPayload.MessageInfo.TargetType value = MqttPublishPayload.MessageInfo.TargetType.valueOf(rawValue);
                            if (value == null) {
                                unknownFields.mergeVarintField(7, rawValue);
                            } else {
                                bitField0_ |= 0x00000040;
                                targetType_ = value;
                            }
                            break;
                        }
                        // 66 = (8 << 3) | 2, targetContent.
                        case 66: {
                            bitField0_ |= 0x00000080;
                            targetContent_ = input.readBytes();
                            break;
                        }
                        // 72 = (9 << 3) | 0, appId as a 32-bit varint.
                        case 72: {
                            bitField0_ |= 0x00000100;
                            appId_ = input.readInt32();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partial message so a builder merge can keep the fields read so far.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Turns other I/O failures into InvalidProtocolBufferException, also carrying the
                // partial message.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so the unknown fields are in place on any
                // partial message as well.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        /**
         * Accessing this static field triggers the outer class's initializer, which assigns it.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return MqttPublishPayload.internal_static_com_vivo_push_core_proto_MessageInfo_descriptor;
        }

        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return MqttPublishPayload.internal_static_com_vivo_push_core_proto_MessageInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            MqttPublishPayload.MessageInfo.class, MqttPublishPayload.MessageInfo.Builder.class);
        }

        /**
         * The library's parseFrom methods on this parser throw when messageType, pushMessage or
         * timeOut is missing; parsePartialFrom does not.
         */
        public static final Parser<MessageInfo> PARSER =
                new com.google.protobuf.AbstractParser<MessageInfo>() {
                    public MessageInfo parsePartialFrom(
                            com.google.protobuf.CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new MessageInfo(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<MessageInfo> getParserForType() {
            return PARSER;
        }

        /**
         * Enum type 0 of MessageInfo, with four constants numbered 0 to 3.
         */
        public enum MessageType
                implements ProtocolMessageEnum {
            UNDEFINED(0, 0),
            NOTIFICATION(1, 1),
            PENETRATE(2, 2),
            INNERPENETRATE(3, 3),
            ;

            public static final int UNDEFINED_VALUE = 0;
            public static final int NOTIFICATION_VALUE = 1;
            public static final int PENETRATE_VALUE = 2;
            public static final int INNERPENETRATE_VALUE = 3;
            /**
             * The wire number, which is also used for size computation and for writing.
             */
            public final int getNumber() { return value; }

            /**
             * Null for unknown numbers, which the parse loop then stores among the unknown fields.
             */
            public static MessageType valueOf(int value) {
                switch (value) {
                    case 0: return UNDEFINED;
                    case 1: return NOTIFICATION;
                    case 2: return PENETRATE;
                    case 3: return INNERPENETRATE;
                    default: return null;
                }
            }

            public static Internal.EnumLiteMap<MessageType>
            internalGetValueMap() {
                return internalValueMap;
            }
            private static com.google.protobuf.Internal.EnumLiteMap<MessageType>
                    internalValueMap =
                    new com.google.protobuf.Internal.EnumLiteMap<MessageType>() {
                        public MessageType findValueByNumber(int number) {
                            return MessageType.valueOf(number);
                        }
                    };

            public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
                return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(index);
            }

            public final Descriptors.EnumDescriptor
            getDescriptorForType() {
                return getDescriptor();
            }

            public static final Descriptors.EnumDescriptor
            getDescriptor() {
                // Position 0 among MessageInfo's enum types, followed by TargetType at position 1.
                return (Descriptors.EnumDescriptor) MqttPublishPayload.MessageInfo.getDescriptor().getEnumTypes().get(0);
            }

            /**
             * Cached once, because values() allocates a new array on each call.
             */
            private static final MessageType[] VALUES = values();

            public static MessageType valueOf(
                    Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException(
                            "EnumValueDescriptor is not for this type.");
                }
                return VALUES[desc.getIndex()];
            }

            private final int index;
            private final int value;

            private MessageType(int index, int value) {
                this.index = index;
                this.value = value;
            }
        }

        /**
         * Enum type 1 of MessageInfo, with five constants numbered 0 to 4; DEFAULT (0) is the
         * value an unset field reads as.
         */
        public enum TargetType
                implements ProtocolMessageEnum {
            DEFAULT(0, 0),
            SYSTEMVERSION(1, 1),
            OPENID(2, 2),
            ALIAS(3, 3),
            TAG(4, 4),
            ;

            public static final int DEFAULT_VALUE = 0;
            public static final int SYSTEMVERSION_VALUE = 1;
            public static final int OPENID_VALUE = 2;
            public static final int ALIAS_VALUE = 3;
            public static final int TAG_VALUE = 4;
            public final int getNumber() { return value; }
            public static TargetType valueOf(int value) {
                switch (value) {
                    case 0: return DEFAULT;
                    case 1: return SYSTEMVERSION;
                    case 2: return OPENID;
                    case 3: return ALIAS;
                    case 4: return TAG;
                    default: return null;
                }
            }
            public static Internal.EnumLiteMap<TargetType>
            internalGetValueMap() {
                return internalValueMap;
            }
            private static com.google.protobuf.Internal.EnumLiteMap<TargetType>
                    internalValueMap =
                    new com.google.protobuf.Internal.EnumLiteMap<TargetType>() {
                        public TargetType findValueByNumber(int number) {
                            return TargetType.valueOf(number);
                        }
                    };
            public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
                return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(index);
            }
            public final Descriptors.EnumDescriptor
            getDescriptorForType() {
                return getDescriptor();
            }
            public static final Descriptors.EnumDescriptor
            getDescriptor() {
                // Position 1 among MessageInfo's enum types.
                return (Descriptors.EnumDescriptor) MqttPublishPayload.MessageInfo.getDescriptor().getEnumTypes().get(1);
            }
            private static final TargetType[] VALUES = values();
            public static TargetType valueOf(
                    Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException(
                            "EnumValueDescriptor is not for this type.");
                }
                return VALUES[desc.getIndex()];
            }
            private final int index;
            private final int value;
            private TargetType(int index, int value) {
                this.index = index;
                this.value = value;
            }
        }

        /**
         * Message presence bits: bit 0 (0x1) is messageType, through bit 8 (0x100) for appId.
         */
        private int bitField0_;
        public static final int MESSAGETYPE_FIELD_NUMBER = 1;
        /**
         * UNDEFINED until set; both the parse loop and buildPartial set it together with bit 0.
         */
        private MessageType messageType_;
        public boolean hasMessageType() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        public MessageType getMessageType() {
            return messageType_;
        }

        public static final int PUSHMESSAGE_FIELD_NUMBER = 2;
        /**
         * Empty ByteString when absent; still, a required field counts as present only when bit 1
         * is set, not by its content.
         */
        private com.google.protobuf.ByteString pushMessage_;
        public boolean hasPushMessage() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public com.google.protobuf.ByteString getPushMessage() {
            return pushMessage_;
        }

        public static final int TIMEOUT_FIELD_NUMBER = 3;
        /**
         * Required, even though 0 is its default, so an explicit 0 still has to be present on the
         * wire.
         */
        private long timeOut_;
        public boolean hasTimeOut() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        public long getTimeOut() {
            return timeOut_;
        }

        public static final int APPVERSION_FIELD_NUMBER = 4;
        private Object appVersion_;
        public boolean hasAppVersion() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        /**
         * Decodes on demand and caches the String only for valid UTF-8; the same rule applies to
         * sdkVersion, signature and targetContent.
         */
        public String getAppVersion() {
            Object ref = appVersion_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    appVersion_ = s;
                }
                return s;
            }
        }
        /**
         * Caches the encoded bytes so sizing and writing share a single encoding.
         */
        public com.google.protobuf.ByteString
        getAppVersionBytes() {
            Object ref = appVersion_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                appVersion_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int SDKVERSION_FIELD_NUMBER = 5;
        private Object sdkVersion_;
        public boolean hasSdkVersion() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }
        public String getSdkVersion() {
            Object ref = sdkVersion_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    sdkVersion_ = s;
                }
                return s;
            }
        }
        public com.google.protobuf.ByteString
        getSdkVersionBytes() {
            Object ref = sdkVersion_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                sdkVersion_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int SIGNATURE_FIELD_NUMBER = 6;
        private Object signature_;
        public boolean hasSignature() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }
        public String getSignature() {
            Object ref = signature_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    signature_ = s;
                }
                return s;
            }
        }
        public com.google.protobuf.ByteString
        getSignatureBytes() {
            Object ref = signature_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                signature_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int TARGETTYPE_FIELD_NUMBER = 7;
        /**
         * DEFAULT when absent or when an unmatched number was read; hasTargetType distinguishes
         * the two.
         */
        private TargetType targetType_;
        public boolean hasTargetType() {
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }
        /**
         * Returns the stored constant, never null, since initFields or the builder always supplies
         * one.
         */
        public TargetType getTargetType() {
            return targetType_;
        }

        public static final int TARGETCONTENT_FIELD_NUMBER = 8;
        private Object targetContent_;
        public boolean hasTargetContent() {
            return ((bitField0_ & 0x00000080) == 0x00000080);
        }
        public String getTargetContent() {
            Object ref = targetContent_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    targetContent_ = s;
                }
                return s;
            }
        }
        public com.google.protobuf.ByteString
        getTargetContentBytes() {
            Object ref = targetContent_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                targetContent_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int APPID_FIELD_NUMBER = 9;
        /**
         * 32-bit value, default 0, presence at bit 8.
         */
        private int appId_;
        public boolean hasAppId() {
            return ((bitField0_ & 0x00000100) == 0x00000100);
        }
        public int getAppId() {
            return appId_;
        }

        /**
         * Schema defaults for all nine fields, applied before parsing and for the default
         * instance.
         */
        private void initFields() {
            messageType_ = MqttPublishPayload.MessageInfo.MessageType.UNDEFINED;
            pushMessage_ = com.google.protobuf.ByteString.EMPTY;
            timeOut_ = 0L;
            appVersion_ = "";
            sdkVersion_ = "";
            signature_ = "";
            targetType_ = MqttPublishPayload.MessageInfo.TargetType.DEFAULT;
            targetContent_ = "";
            appId_ = 0;
        }

        /**
         * -1 not computed, 0 incomplete, 1 complete.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Checks messageType, pushMessage and timeOut in that order and caches the first failure
         * or the final success.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            if (!hasMessageType()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasPushMessage()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasTimeOut()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Emits present fields in field-number order, then the unknown fields.
         */
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Called only so the size is computed and cached before writing begins.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeEnum(1, messageType_.getNumber());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, pushMessage_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeInt64(3, timeOut_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeBytes(4, getAppVersionBytes());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeBytes(5, getSdkVersionBytes());
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeBytes(6, getSignatureBytes());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                output.writeEnum(7, targetType_.getNumber());
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                output.writeBytes(8, getTargetContentBytes());
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                output.writeInt32(9, appId_);
            }
            // Unknown fields follow the known ones.
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Sums the sizes of the present fields. For example, a timeOut of 30000 costs 1 tag byte +
         * 3 varint bytes = 4, and a 100-byte pushMessage costs 1 + 1 + 100 = 102.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeEnumSize(1, messageType_.getNumber());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                // The length prefix is a varint, so a payload of 128 bytes or more needs at least
                // 2 bytes for its length.
                size += CodedOutputStream
                        .computeBytesSize(2, pushMessage_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                // Must mirror the matching check in writeTo, or the cached size would be wrong.
                size += CodedOutputStream
                        .computeInt64Size(3, timeOut_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeBytesSize(4, getAppVersionBytes());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                        .computeBytesSize(5, getSdkVersionBytes());
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += CodedOutputStream
                        .computeBytesSize(6, getSignatureBytes());
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                size += CodedOutputStream
                        .computeEnumSize(7, targetType_.getNumber());
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                size += CodedOutputStream
                        .computeBytesSize(8, getTargetContentBytes());
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                size += CodedOutputStream
                        .computeInt32Size(9, appId_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        /**
         * Delegates Java serialization to the library's replacement object holding the encoded
         * bytes.
         */
        @Override
        protected Object
        writeReplace() throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Parses one whole buffer and throws if it is malformed or lacks a required field.
         */
        public static MessageInfo parseFrom(
                com.google.protobuf.ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static MessageInfo parseFrom(
                com.google.protobuf.ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static MessageInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static MessageInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static MessageInfo parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static MessageInfo parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Length-prefixed read for streams holding several messages; returns null at the end of
         * the stream.
         */
        public static MessageInfo parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static MessageInfo parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static MessageInfo parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }
        public static MessageInfo parseFrom(
                com.google.protobuf.CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Empty builder with all nine presence bits clear.
         */
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Builder seeded with the prototype's set fields and unknown fields.
         */
        public static Builder newBuilder(MqttPublishPayload.MessageInfo prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        public Builder toBuilder() { return newBuilder(this); }

        @Override
        protected Builder newBuilderForType(
                GeneratedMessage.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Mutable counterpart of MessageInfo; setters set the presence bit, call onChanged and
         * reject null objects.
         */
        public static final class Builder extends
                GeneratedMessage.Builder
                <Builder> implements MqttPublishPayload.MessageInfoOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return MqttPublishPayload.internal_static_com_vivo_push_core_proto_MessageInfo_descriptor;
            }
            protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return MqttPublishPayload.internal_static_com_vivo_push_core_proto_MessageInfo_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                MqttPublishPayload.MessageInfo.class, MqttPublishPayload.MessageInfo.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }
            private static Builder create() {
                return new Builder();
            }
            /**
             * Restores the initFields defaults, clears all nine bits, and drops unknown fields
             * through super.clear().
             */
            public Builder clear() {
                super.clear();
                messageType_ = MqttPublishPayload.MessageInfo.MessageType.UNDEFINED;
                bitField0_ = (bitField0_ & ~0x00000001);
                pushMessage_ = com.google.protobuf.ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000002);
                timeOut_ = 0L;
                bitField0_ = (bitField0_ & ~0x00000004);
                appVersion_ = "";
                bitField0_ = (bitField0_ & ~0x00000008);
                sdkVersion_ = "";
                bitField0_ = (bitField0_ & ~0x00000010);
                signature_ = "";
                bitField0_ = (bitField0_ & ~0x00000020);
                targetType_ = MqttPublishPayload.MessageInfo.TargetType.DEFAULT;
                bitField0_ = (bitField0_ & ~0x00000040);
                targetContent_ = "";
                bitField0_ = (bitField0_ & ~0x00000080);
                appId_ = 0;
                bitField0_ = (bitField0_ & ~0x00000100);
                return this;
            }
            /**
             * Round-trips through buildPartial so that unset fields stay unset in the copy.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

                        public final com.google.protobuf.AbstractMessageLite.Builder clone_2() {
                return clone();
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return MqttPublishPayload.internal_static_com_vivo_push_core_proto_MessageInfo_descriptor;
            }

            public MessageInfo getDefaultInstanceForType() {
                return MqttPublishPayload.MessageInfo.getDefaultInstance();
            }

            /**
             * Throws UninitializedMessageException when messageType, pushMessage or timeOut is
             * missing.
             */
            public MqttPublishPayload.MessageInfo build() {
                MqttPublishPayload.MessageInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies all values and only the set presence bits, with no required-field check; the
             * references are shared.
             */
            public MqttPublishPayload.MessageInfo buildPartial() {
                MqttPublishPayload.MessageInfo result = new MqttPublishPayload.MessageInfo(this);
                int from_bitField0_ = bitField0_;
                // Rebuilt bit by bit, so only the nine defined bits are carried across.
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.messageType_ = messageType_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.pushMessage_ = pushMessage_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.timeOut_ = timeOut_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.appVersion_ = appVersion_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.sdkVersion_ = sdkVersion_;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.signature_ = signature_;
                if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                    to_bitField0_ |= 0x00000040;
                }
                result.targetType_ = targetType_;
                if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                    to_bitField0_ |= 0x00000080;
                }
                result.targetContent_ = targetContent_;
                if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
                    to_bitField0_ |= 0x00000100;
                }
                result.appId_ = appId_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            /**
             * Typed fast path for MessageInfo; any other message type is merged reflectively by
             * the library.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof MqttPublishPayload.MessageInfo) {
                    return mergeFrom((MqttPublishPayload.MessageInfo)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Copies only fields set in the other message and leaves the rest of this builder
             * alone. Merging the default instance is skipped by identity.
             */
            public Builder mergeFrom(MqttPublishPayload.MessageInfo other) {
                if (other == MqttPublishPayload.MessageInfo.getDefaultInstance()) return this;
                if (other.hasMessageType()) {
                    setMessageType(other.getMessageType());
                }
                if (other.hasPushMessage()) {
                    setPushMessage(other.getPushMessage());
                }
                if (other.hasTimeOut()) {
                    setTimeOut(other.getTimeOut());
                }
                // Copies the raw slot, String or ByteString, without converting it.
                if (other.hasAppVersion()) {
                    bitField0_ |= 0x00000008;
                    appVersion_ = other.appVersion_;
                    onChanged();
                }
                if (other.hasSdkVersion()) {
                    bitField0_ |= 0x00000010;
                    sdkVersion_ = other.sdkVersion_;
                    onChanged();
                }
                if (other.hasSignature()) {
                    bitField0_ |= 0x00000020;
                    signature_ = other.signature_;
                    onChanged();
                }
                if (other.hasTargetType()) {
                    setTargetType(other.getTargetType());
                }
                if (other.hasTargetContent()) {
                    bitField0_ |= 0x00000080;
                    targetContent_ = other.targetContent_;
                    onChanged();
                }
                if (other.hasAppId()) {
                    setAppId(other.getAppId());
                }
                // Merges, rather than replaces, the other message's unknown fields.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed on each call because builder contents can change; requires all three
             * required fields.
             */
            public final boolean isInitialized() {
                if (!hasMessageType()) {

                    return false;
                }
                if (!hasPushMessage()) {

                    return false;
                }
                if (!hasTimeOut()) {

                    return false;
                }
                return true;
            }

            /**
             * Parses one message from the stream and merges it in. On failure, the partial result
             * is still merged before the exception propagates.
             */
            public Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                MqttPublishPayload.MessageInfo parsedMessage = null;
                try {
                    parsedMessage = MqttPublishPayload.MessageInfo.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (MqttPublishPayload.MessageInfo) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    // Skips the merge when parsing produced no message object at all.
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            /**
             * Builder presence bits, with the same layout as the message's bitField0_.
             */
            private int bitField0_;

            /**
             * Defaults to UNDEFINED; build() still requires bit 0 to be set.
             */
            private MqttPublishPayload.MessageInfo.MessageType messageType_ = MqttPublishPayload.MessageInfo.MessageType.UNDEFINED;
            public boolean hasMessageType() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }
            public MqttPublishPayload.MessageInfo.MessageType getMessageType() {
                return messageType_;
            }
            public Builder setMessageType(MqttPublishPayload.MessageInfo.MessageType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                messageType_ = value;
                onChanged();
                return this;
            }
            public Builder clearMessageType() {
                bitField0_ = (bitField0_ & ~0x00000001);
                messageType_ = MqttPublishPayload.MessageInfo.MessageType.UNDEFINED;
                onChanged();
                return this;
            }

            private com.google.protobuf.ByteString pushMessage_ = com.google.protobuf.ByteString.EMPTY;
            public boolean hasPushMessage() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }
            public com.google.protobuf.ByteString getPushMessage() {
                return pushMessage_;
            }
            /**
             * Required field. Setting an empty ByteString still marks it present.
             */
            public Builder setPushMessage(com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                pushMessage_ = value;
                onChanged();
                return this;
            }
            /**
             * Resets to the empty ByteString and clears the bit, after which build() fails until
             * it is set again.
             */
            public Builder clearPushMessage() {
                bitField0_ = (bitField0_ & ~0x00000002);
                pushMessage_ = getDefaultInstance().getPushMessage();
                onChanged();
                return this;
            }

            /**
             * Required primitive: setTimeOut(0) satisfies build(), but leaving the field alone
             * does not, even though it reads 0.
             */
            private long timeOut_;
            public boolean hasTimeOut() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }
            public long getTimeOut() {
                return timeOut_;
            }
            /**
             * Marks bit 2 present for any value, including 0 and negatives.
             */
            public Builder setTimeOut(long value) {
                bitField0_ |= 0x00000004;
                timeOut_ = value;
                onChanged();
                return this;
            }
            public Builder clearTimeOut() {
                bitField0_ = (bitField0_ & ~0x00000004);
                timeOut_ = 0L;
                onChanged();
                return this;
            }

            /**
             * Holds either a String or a ByteString, starting as the empty String.
             */
            private Object appVersion_ = "";
            public boolean hasAppVersion() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }
            public String getAppVersion() {
                Object ref = appVersion_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    appVersion_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public Builder setAppVersion(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                appVersion_ = value;
                onChanged();
                return this;
            }

            public com.google.protobuf.ByteString
            getAppVersionBytes() {
                Object ref = appVersion_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                    appVersion_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }
            /**
             * Stores the bytes as given, without checking UTF-8 validity.
             */
            public Builder setAppVersionBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                appVersion_ = value;
                onChanged();
                return this;
            }

            /**
             * Resets to the default instance's value, the empty string.
             */
            public Builder clearAppVersion() {
                bitField0_ = (bitField0_ & ~0x00000008);
                appVersion_ = getDefaultInstance().getAppVersion();
                onChanged();
                return this;
            }
            private Object sdkVersion_ = "";
            public boolean hasSdkVersion() {
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }
            public String getSdkVersion() {
                Object ref = sdkVersion_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    sdkVersion_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public Builder setSdkVersion(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                sdkVersion_ = value;
                onChanged();
                return this;
            }

            public com.google.protobuf.ByteString
            getSdkVersionBytes() {
                Object ref = sdkVersion_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                    sdkVersion_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            public Builder setSdkVersionBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                sdkVersion_ = value;
                onChanged();
                return this;
            }

            public Builder clearSdkVersion() {
                bitField0_ = (bitField0_ & ~0x00000010);
                sdkVersion_ = getDefaultInstance().getSdkVersion();
                onChanged();
                return this;
            }

            private Object signature_ = "";
            public boolean hasSignature() {
                return ((bitField0_ & 0x00000020) == 0x00000020);
            }
            public String getSignature() {
                Object ref = signature_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    signature_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public Builder setSignature(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                signature_ = value;
                onChanged();
                return this;
            }

            public com.google.protobuf.ByteString
            getSignatureBytes() {
                Object ref = signature_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                    signature_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            public Builder setSignatureBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                signature_ = value;
                onChanged();
                return this;
            }

            public Builder clearSignature() {
                bitField0_ = (bitField0_ & ~0x00000020);
                signature_ = getDefaultInstance().getSignature();
                onChanged();
                return this;
            }

            /**
             * Defaults to DEFAULT (0), presence at bit 6 (0x40).
             */
            private MqttPublishPayload.MessageInfo.TargetType targetType_ = MqttPublishPayload.MessageInfo.TargetType.DEFAULT;

            public boolean hasTargetType() {
                return ((bitField0_ & 0x00000040) == 0x00000040);
            }

            public MqttPublishPayload.MessageInfo.TargetType getTargetType() {
                return targetType_;
            }

            public Builder setTargetType(MqttPublishPayload.MessageInfo.TargetType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000040;
                targetType_ = value;
                onChanged();
                return this;
            }

            public Builder clearTargetType() {
                bitField0_ = (bitField0_ & ~0x00000040);
                targetType_ = MqttPublishPayload.MessageInfo.TargetType.DEFAULT;
                onChanged();
                return this;
            }

            private Object targetContent_ = "";

            public boolean hasTargetContent() {
                return ((bitField0_ & 0x00000080) == 0x00000080);
            }

            public String getTargetContent() {
                Object ref = targetContent_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    targetContent_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public Builder setTargetContent(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000080;
                targetContent_ = value;
                onChanged();
                return this;
            }

            public com.google.protobuf.ByteString
            getTargetContentBytes() {
                Object ref = targetContent_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                    targetContent_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            public Builder setTargetContentBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000080;
                targetContent_ = value;
                onChanged();
                return this;
            }

            public Builder clearTargetContent() {
                bitField0_ = (bitField0_ & ~0x00000080);
                targetContent_ = getDefaultInstance().getTargetContent();
                onChanged();
                return this;
            }

            /**
             * Primitive, so there is no null check; default 0.
             */
            private int appId_;

            public boolean hasAppId() {
                return ((bitField0_ & 0x00000100) == 0x00000100);
            }

            public int getAppId() {
                return appId_;
            }

            /**
             * Marks bit 8 for any value, including 0.
             */
            public Builder setAppId(int value) {
                bitField0_ |= 0x00000100;
                appId_ = value;
                onChanged();
                return this;
            }

            public Builder clearAppId() {
                bitField0_ = (bitField0_ & ~0x00000100);
                appId_ = 0;
                onChanged();
                return this;
            }
        }

        static {
            // Creates the shared default instance and then fills its defaults; initFields must
            // come after the noInit constructor.
            defaultInstance = new MessageInfo(true);
            defaultInstance.initFields();
        }
    }

    public interface CustomInfoOrBuilder extends MessageOrBuilder {
        boolean hasCode();
        int getCode();
        boolean hasContent();
        /**
         * Here content is raw bytes with no text accessor, unlike NotificationInfo's content.
         */
        com.google.protobuf.ByteString getContent();
    }

    /**
     * Two-field message with a required code and optional content bytes, parsed and written the
     * same way as the other two messages.
     */
    public static final class CustomInfo extends
            GeneratedMessage implements CustomInfoOrBuilder {
        /**
         * Used by Builder.buildPartial, which sets the values and bits afterwards.
         */
        private CustomInfo(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Only for the default instance; the static block below calls initFields on it.
         */
        private CustomInfo(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Empty message whose presence bits are all clear. A typed merge of it is skipped by
         * identity.
         */
        private static final CustomInfo defaultInstance;

        public static CustomInfo getDefaultInstance() {
            return defaultInstance;
        }

        public CustomInfo getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Parse loop for the two known fields; everything else goes to the unknown fields.
         */
        private CustomInfo(
                com.google.protobuf.CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Defaults first, so a missing content reads as empty bytes.
            initFields();
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // 8 = (1 << 3) | 0, code as a 32-bit varint.
                        case 8: {
                            bitField0_ |= 0x00000001;
                            code_ = input.readInt32();
                            break;
                        }
                        // 18 = (2 << 3) | 2, the content bytes.
                        case 18: {
                            bitField0_ |= 0x00000002;
                            content_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Carries the partial message for a builder merge to keep.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs even on failure, so the partial message has its unknown fields too.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return MqttPublishPayload.internal_static_com_vivo_push_core_proto_CustomInfo_descriptor;
        }

        @Override
        protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return MqttPublishPayload.internal_static_com_vivo_push_core_proto_CustomInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            MqttPublishPayload.CustomInfo.class, MqttPublishPayload.CustomInfo.Builder.class);
        }

        /**
         * Full parses through this parser fail when code is missing; partial parses do not.
         */
        public static final Parser<CustomInfo> PARSER =
                new com.google.protobuf.AbstractParser<CustomInfo>() {
                    public CustomInfo parsePartialFrom(
                            com.google.protobuf.CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new CustomInfo(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<CustomInfo> getParserForType() {
            return PARSER;
        }

        /**
         * Bit 0 (0x1) is code, bit 1 (0x2) is content.
         */
        private int bitField0_;
        public static final int CODE_FIELD_NUMBER = 1;
        /**
         * Required field, default 0; presence depends on bit 0, not on the value.
         */
        private int code_;

        public boolean hasCode() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        public int getCode() {
            return code_;
        }

        public static final int CONTENT_FIELD_NUMBER = 2;
        /**
         * Optional, and empty when absent.
         */
        private com.google.protobuf.ByteString content_;

        public boolean hasContent() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        public com.google.protobuf.ByteString getContent() {
            return content_;
        }

        /**
         * Defaults for both fields, used before parsing and for the default instance.
         */
        private void initFields() {
            code_ = 0;
            content_ = com.google.protobuf.ByteString.EMPTY;
        }

        /**
         * -1 unknown, 0 missing code, 1 complete.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Only code is required, so a message with no content is still complete.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            if (!hasCode()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes code, then content, then unknown fields, each only if present.
         */
        public void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeInt32(1, code_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, content_);
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Cached total size. For example, code 200 costs 1 tag byte + 2 varint bytes = 3, and an
         * empty but present content costs 1 + 1 + 0 = 2.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                // A negative code is sign-extended and takes 10 varint bytes.
                size += CodedOutputStream
                        .computeInt32Size(1, code_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                // The length prefix plus the data bytes, counted only when bit 1 is set.
                size += CodedOutputStream
                        .computeBytesSize(2, content_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Fixed serialization ID, paired with writeReplace below for Java serialization.
         */
        private static final long serialVersionUID = 0L;

        @Override
        protected Object
        writeReplace() throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Whole-buffer parse, which throws if code is absent.
         */
        public static CustomInfo parseFrom(
                com.google.protobuf.ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CustomInfo parseFrom(
                com.google.protobuf.ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CustomInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CustomInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CustomInfo parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static CustomInfo parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Length-prefixed read; returns null at the end of the stream.
         */
        public static CustomInfo parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static CustomInfo parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static CustomInfo parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static CustomInfo parseFrom(
                com.google.protobuf.CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Empty builder with both bits clear.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Builder seeded with the prototype's set fields.
         */
        public static Builder newBuilder(MqttPublishPayload.CustomInfo prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(
                GeneratedMessage.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Mutable counterpart of CustomInfo; setContent rejects null, while setCode takes a
         * primitive.
         */
        public static final class Builder extends
                GeneratedMessage.Builder
                <Builder> implements MqttPublishPayload.CustomInfoOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return MqttPublishPayload.internal_static_com_vivo_push_core_proto_CustomInfo_descriptor;
            }

            @Override
            protected GeneratedMessage.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return MqttPublishPayload.internal_static_com_vivo_push_core_proto_CustomInfo_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                MqttPublishPayload.CustomInfo.class, MqttPublishPayload.CustomInfo.Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets both fields to their defaults, clears both bits, and drops unknown fields.
             */
            public Builder clear() {
                super.clear();
                code_ = 0;
                bitField0_ = (bitField0_ & ~0x00000001);
                content_ = com.google.protobuf.ByteString.EMPTY;
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            /**
             * Copies through buildPartial and a merge, so presence is preserved.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

                        public final com.google.protobuf.AbstractMessageLite.Builder clone_2() {
                return clone();
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return MqttPublishPayload.internal_static_com_vivo_push_core_proto_CustomInfo_descriptor;
            }

            public MqttPublishPayload.CustomInfo getDefaultInstanceForType() {
                return MqttPublishPayload.CustomInfo.getDefaultInstance();
            }

            /**
             * Throws UninitializedMessageException if code was never set.
             */
            public MqttPublishPayload.CustomInfo build() {
                MqttPublishPayload.CustomInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies both values and only the set bits, with no required-field check.
             */
            public MqttPublishPayload.CustomInfo buildPartial() {
                MqttPublishPayload.CustomInfo result = new MqttPublishPayload.CustomInfo(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.code_ = code_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.content_ = content_;
                // Both bits are always decided above, and only set bits reach the message.
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            /**
             * Typed fast path for CustomInfo; other message types are merged reflectively.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof MqttPublishPayload.CustomInfo) {
                    return mergeFrom((MqttPublishPayload.CustomInfo) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Copies only the fields the other message has set, using the setters; merging the
             * default instance is skipped.
             */
            public Builder mergeFrom(MqttPublishPayload.CustomInfo other) {
                if (other == MqttPublishPayload.CustomInfo.getDefaultInstance()) return this;
                if (other.hasCode()) {
                    setCode(other.getCode());
                }
                if (other.hasContent()) {
                    setContent(other.getContent());
                }
                // Merges unknown fields without replacing the existing ones.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * True only when code is set.
             */
            public final boolean isInitialized() {
                if (!hasCode()) {

                    return false;
                }
                return true;
            }

            /**
             * Merges a parsed message, and on a parse error merges the partial result before
             * rethrowing.
             */
            public Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                MqttPublishPayload.CustomInfo parsedMessage = null;
                try {
                    parsedMessage = MqttPublishPayload.CustomInfo.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (MqttPublishPayload.CustomInfo) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    // Nothing to merge when no message object was produced.
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Same two-bit layout as the message.
             */
            private int bitField0_;

            /**
             * Required primitive, default 0; it counts as present only after setCode.
             */
            private int code_;

            public boolean hasCode() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            public int getCode() {
                return code_;
            }

            /**
             * setCode(0) marks the field present and satisfies build().
             */
            public Builder setCode(int value) {
                bitField0_ |= 0x00000001;
                code_ = value;
                onChanged();
                return this;
            }

            public Builder clearCode() {
                bitField0_ = (bitField0_ & ~0x00000001);
                code_ = 0;
                onChanged();
                return this;
            }

            /**
             * Optional bytes, starting as the empty ByteString.
             */
            private com.google.protobuf.ByteString content_ = com.google.protobuf.ByteString.EMPTY;

            public boolean hasContent() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            public com.google.protobuf.ByteString getContent() {
                return content_;
            }

            /**
             * Stores the reference; ByteString is immutable, so no copy is needed.
             */
            public Builder setContent(com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                content_ = value;
                onChanged();
                return this;
            }

            /**
             * Resets to the empty ByteString and clears bit 1.
             */
            public Builder clearContent() {
                bitField0_ = (bitField0_ & ~0x00000002);
                content_ = getDefaultInstance().getContent();
                onChanged();
                return this;
            }
        }

        static {
            // Builds the default instance, then applies its defaults.
            defaultInstance = new CustomInfo(true);
            defaultInstance.initFields();
        }
    }

    /**
     * Assigned once by the descriptor assigner below; package-private so that the nested classes
     * can read them directly.
     */
    static Descriptors.Descriptor
            internal_static_com_vivo_push_core_proto_NotificationInfo_descriptor;
    static
    GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_NotificationInfo_fieldAccessorTable;
    static Descriptors.Descriptor
            internal_static_com_vivo_push_core_proto_MessageInfo_descriptor;
    static
    GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_MessageInfo_fieldAccessorTable;
    static Descriptors.Descriptor
            internal_static_com_vivo_push_core_proto_CustomInfo_descriptor;
    static
    GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_CustomInfo_fieldAccessorTable;
    /**
     * Root descriptor for the schema, set by the assigner during static initialization.
     */
    static Descriptors.FileDescriptor descriptor;

    /**
     * Returns the root descriptor; reaching this method runs the static initializer first, so the
     * field is already assigned.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    // Builds the file descriptor, then fills in the message descriptors and field accessor tables.
    static {
        String[] descriptorData = {"",
                "",
                ""};
        // No other schema files are imported, so the dependency list is empty.
        Descriptors.FileDescriptor[] dependencies = new Descriptors.FileDescriptor[0];
        // Called by the library once the FileDescriptor has been built. It stores the root and
        // picks the message types by position.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(
                    Descriptors.FileDescriptor root) {
                MqttPublishPayload.descriptor = root;
                // Position 0 must be the notification message, because NotificationInfo's
                // descriptor and enum lookups rely on it.
                internal_static_com_vivo_push_core_proto_NotificationInfo_descriptor =
                        (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(0);
                // Accessor names are the camel-case field names in field-number order. The library
                // pairs each name with the matching getX, setX, hasX and clearX methods on the
                // message and its Builder.
                internal_static_com_vivo_push_core_proto_NotificationInfo_fieldAccessorTable = new
                        GeneratedMessage.FieldAccessorTable(
                        internal_static_com_vivo_push_core_proto_NotificationInfo_descriptor,
                        new java.lang.String[]{"Title", "Content", "IconUrl", "CoverUrl", "NotifyType",
                                "SkipType", "SkipContent", "ShowTime", "DelayTime", "NetworkShow", "PurePicUrl",});
                // Position 1, whose nine names follow field numbers 1 to 9.
                internal_static_com_vivo_push_core_proto_MessageInfo_descriptor =
                        (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(1);
                internal_static_com_vivo_push_core_proto_MessageInfo_fieldAccessorTable = new
                        GeneratedMessage.FieldAccessorTable(
                        internal_static_com_vivo_push_core_proto_MessageInfo_descriptor,
                        new java.lang.String[]{"MessageType", "PushMessage", "TimeOut", "AppVersion", "SdkVersion", "Signature", "TargetType", "TargetContent", "AppId",});
                // Position 2, with its two fields code and content.
                internal_static_com_vivo_push_core_proto_CustomInfo_descriptor =
                        (Descriptors.Descriptor) getDescriptor().getMessageTypes().get(2);
                internal_static_com_vivo_push_core_proto_CustomInfo_fieldAccessorTable = new
                        GeneratedMessage.FieldAccessorTable(
                        internal_static_com_vivo_push_core_proto_CustomInfo_descriptor,
                        new java.lang.String[]{"Code", "Content",});
                // Null means there is no extension registry to return, since nothing here declares
                // extensions.
                return null;
            }
        };
        // Builds the FileDescriptor from the data and dependencies and then invokes the assigner.
        // Every descriptor and accessor-table field above stays null until this call returns.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, dependencies, assigner);
    }
}
