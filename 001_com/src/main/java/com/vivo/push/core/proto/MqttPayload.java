/*
 * Defines nine Protocol Buffers message classes, each with a nested Builder, together with three
 * enums (NetType, SubReturnCode, PubAckType) and the read-only interfaces that a message and its
 * builder share. Data comes in through each class's PARSER. Its private stream constructor reads
 * tags until the end of input, stores each recognised field with a presence bit, and moves
 * unrecognised tags and unknown enum numbers into an UnknownFieldSet. Data goes out through
 * getSerializedSize, which memoizes the byte count, and writeTo, which writes the set fields in
 * field-number order followed by the unknown fields. A builder collects values; buildPartial
 * copies them and their presence bits into a new message, and build also rejects a message whose
 * required fields are missing. Every class looks up its descriptor and field-accessor table in the
 * outer class's static fields, whose set-up starts in the outer static initializer.
 */
package com.vivo.push.core.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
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
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.ByteString;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MqttPayload {

    public interface PubAckPayloadOrBuilder extends MessageOrBuilder {
        PubAckType getAckType();

        boolean hasAckType();
    }

    /**
     * File-level descriptor returned by getDescriptor. Each enum's getDescriptor reads its own
     * enum type from this descriptor by position: 0 for NetType, 1 for SubReturnCode and 2 for
     * PubAckType.
     */
    static Descriptors.FileDescriptor descriptor;
    /**
     * Each message class has one descriptor field and one accessor-table field, declared in pairs.
     * getDescriptor and getDescriptorForType return the descriptor. internalGetFieldAccessorTable
     * binds the table to the message and Builder classes through ensureFieldAccessorsInitialized
     * before the library's reflection-based accessors use it.
     */
    static Descriptors.Descriptor internal_static_com_vivo_push_core_proto_ConnAckPayload_descriptor;
    static GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_ConnAckPayload_fieldAccessorTable;
    static Descriptors.Descriptor internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor;
    static GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_ConnectPayload_fieldAccessorTable;
    static Descriptors.Descriptor internal_static_com_vivo_push_core_proto_PubAckPayload_descriptor;
    static GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_PubAckPayload_fieldAccessorTable;
    static Descriptors.Descriptor internal_static_com_vivo_push_core_proto_SubAckPayload_descriptor;
    static GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_SubAckPayload_fieldAccessorTable;
    static Descriptors.Descriptor internal_static_com_vivo_push_core_proto_SubscribePayload_descriptor;
    static GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_SubscribePayload_fieldAccessorTable;
    static Descriptors.Descriptor internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor;
    static GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_SubscribeTopic_fieldAccessorTable;
    static Descriptors.Descriptor internal_static_com_vivo_push_core_proto_UnSubAckPayload_descriptor;
    static GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_UnSubAckPayload_fieldAccessorTable;
    static Descriptors.Descriptor internal_static_com_vivo_push_core_proto_UnSubscribePayload_descriptor;
    static GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_UnSubscribePayload_fieldAccessorTable;
    static Descriptors.Descriptor internal_static_com_vivo_push_core_proto_UnSubscribeTopic_descriptor;
    static GeneratedMessage.FieldAccessorTable internal_static_com_vivo_push_core_proto_UnSubscribeTopic_fieldAccessorTable;

    static {
        // Runs once, when the outer class is first used. Reading any of the static fields above
        // from a nested class triggers it before the read completes. The descriptor data, an empty
        // dependency array and the assigner are handed to the library, which builds the file
        // descriptor and passes it back to the assigner.
        String[] descriptorData = new String[]{"", "", ""};
        MqttPayloadDescriptorAssigner assigner = new MqttPayloadDescriptorAssigner();
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
    }

    /**
     * Private so the holder is never instantiated; everything else in it is static or a nested
     * type.
     */
    private MqttPayload() {
    }

    /**
     * The three enums reach their descriptors through this method, so it must return a built
     * descriptor before any enum descriptor lookup is made.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Adds nothing to the given registry, so calling it leaves parsing of these messages
     * unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    /**
     * Message with one optional enum field, the ack type, at field number 1. Presence is tracked
     * in bit 0 of bitField0_. This lets hasAckType tell an explicitly sent PUB_SUCCESS apart from
     * an absent field, while getAckType returns PUB_SUCCESS in both cases.
     */
    public static final class PubAckPayload extends GeneratedMessage implements com.vivo.push.core.proto.MqttPayload.PubAckPayloadOrBuilder {

        /**
         * Field 1 with wire type 0 (varint) gives the tag that the stream constructor matches: (1
         * << 3) | 0 = 8.
         */
        public static final int ACK_TYPE_FIELD_NUMBER = 1;
        public static final Parser<PubAckPayload> PARSER;
        private static final PubAckPayload defaultInstance;
        private static final long serialVersionUID = 0;
        /**
         * Bit 0 is set when ackType_ was read from input or copied from a builder in which it was
         * set; writeTo and getSerializedSize only emit the field while it is set.
         */
        private int bitField0_;
        private PubAckType ackType_;
        /**
         * Cache for isInitialized: -1 means not yet computed and 1 means initialized. The class
         * has no required field, so no code path here stores 0.
         */
        private byte memoizedIsInitialized;
        /**
         * Cache for getSerializedSize, -1 until first computed. Fields are only assigned by the
         * constructors and by buildPartial before the message is returned, so the first computed
         * value stays correct.
         */
        private int memoizedSerializedSize;
        /**
         * Tags this class does not recognise, and ack numbers that PubAckType does not know, are
         * kept here so writeTo can emit them again after field 1.
         */
        private final UnknownFieldSet unknownFields;


        /**
         * Mutable builder with its own copy of the presence bit and the value. buildPartial copies
         * both into a new message, so builder changes made afterwards never reach messages that
         * were already built.
         */
        public static final class Builder extends GeneratedMessage.Builder implements com.vivo.push.core.proto.MqttPayload.PubAckPayloadOrBuilder {
            private int bitField0_;
            private PubAckType ackType_;

            /**
             * Returns clone() under the library's AbstractMessageLite.Builder return type.
             */
            public final com.google.protobuf.AbstractMessageLite.Builder clone_2() {
                return clone();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_descriptor;
            }

            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_fieldAccessorTable.ensureFieldAccessorsInitialized(PubAckPayload.class, Builder.class);
            }

            /**
             * Reads the library's alwaysUseFieldBuilders flag and discards it. This message has no
             * nested message fields, so there is no field builder to create.
             */
            private void maybeForceBuilderInitialization() {
                boolean z = GeneratedMessage.alwaysUseFieldBuilders;
            }

            /**
             * Starts with ackType_ at PUB_SUCCESS and bit 0 clear, matching the default instance,
             * so hasAckType stays false until setAckType or a merge sets it.
             */
            private Builder() {
                this.ackType_ = PubAckType.PUB_SUCCESS;
                maybeForceBuilderInitialization();
            }

	        /**
	         * Used by the message's newBuilderForType(BuilderParent). The parent passed to super
	         * lets the library tell an enclosing builder when this one changes through onChanged.
	         */
	        private Builder(GeneratedMessage.BuilderParent parent) {
		        super(parent);
		        this.ackType_ = PubAckType.PUB_SUCCESS;
		        maybeForceBuilderInitialization();
	        }

	        private static Builder create() {
		        return new Builder();
	        }

	        /**
	         * Resets the value and clears only bit 0. bitField0_ &= -2 keeps every other bit
	         * because -2 is all ones except the lowest bit. super.clear also drops the unknown
	         * fields held by the library part of the builder.
	         */
	        public final Builder clear() {
		        super.clear();
		        this.ackType_ = PubAckType.PUB_SUCCESS;
		        this.bitField0_ &= -2;
		        return this;
	        }

	        /**
	         * Copies by building a partial message from this builder and merging it into a fresh
	         * builder, so the copy shares no mutable state with this one.
	         */
	        public final Builder clone() {
		        return create().mergeFrom(buildPartial());
	        }

	        public final Descriptors.Descriptor getDescriptorForType() {
		        return MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_descriptor;
	        }

            public final PubAckPayload getDefaultInstanceForType() {
                return PubAckPayload.getDefaultInstance();
            }

            /**
             * Runs buildPartial and then checks isInitialized. With no required fields the check
             * cannot fail here, so build and buildPartial return equal messages.
             */
            public final PubAckPayload build() {
                PubAckPayload result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            /**
             * Copies bit 0 only when it is set, so the result's hasAckType matches the builder's.
             * The value is copied either way: while bit 0 is clear it is PUB_SUCCESS, because only
             * setAckType changes it and clear and clearAckType restore PUB_SUCCESS.
             */
            public final PubAckPayload buildPartial() {
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) == 1) {
                    to_bitField0_ = 1;
                }
                PubAckPayload result = new PubAckPayload(this);
                result.ackType_ = this.ackType_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            /**
             * Dispatches to the typed merge when given a PubAckPayload. Any other message goes to
             * the library's generic descriptor-driven merge.
             */
            public final Builder mergeFrom(Message other) {
                if (other instanceof PubAckPayload) {
                    return mergeFrom((PubAckPayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

            /**
             * Returns at once for the shared default instance; it has nothing set, so merging it
             * would change nothing. Otherwise a present ack type overwrites this builder's value
             * through setAckType, and the other message's unknown fields are merged into this
             * builder's.
             */
            public final Builder mergeFrom(PubAckPayload other) {
                if (other == PubAckPayload.getDefaultInstance()) {
                    return this;
                }
                if (other.hasAckType()) {
                    setAckType(other.getAckType());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses one whole message with PARSER and merges it into this builder. When parsing
             * fails with InvalidProtocolBufferException, the partly parsed message attached to the
             * exception is merged first and the exception is then rethrown, so fields read before
             * the error are kept.
             */
            public final Builder mergeFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                PubAckPayload pubAckPayload = null;
                PubAckPayload parsedPayload;
                try {
                    try {
                        parsedPayload = PubAckPayload.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        pubAckPayload = (PubAckPayload) e.getUnfinishedMessage();
                        throw e;
                    }
                } catch (Throwable th) {
                    // pubAckPayload is non-null only after an InvalidProtocolBufferException that
                    // carried an unfinished message. Other throwables propagate without any merge.
                    if (pubAckPayload != null) {
                        mergeFrom(pubAckPayload);
                    }
                    throw th;
                }
                if (parsedPayload != null) {
                    mergeFrom(parsedPayload);
                }
                return this;
            }

            public final boolean hasAckType() {
                return (this.bitField0_ & 1) == 1;
            }

            public final PubAckType getAckType() {
                return this.ackType_;
            }

            /**
             * Null is rejected, so getAckType and writeTo never see a null value. Setting also
             * marks presence, so an explicitly set PUB_SUCCESS is written out even though it
             * equals the default.
             */
            public final Builder setAckType(PubAckType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.ackType_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears bit 0 and restores PUB_SUCCESS. This keeps the rule buildPartial relies on:
             * the value is PUB_SUCCESS whenever the bit is clear.
             */
            public final Builder clearAckType() {
                this.bitField0_ &= -2;
                this.ackType_ = PubAckType.PUB_SUCCESS;
                onChanged();
                return this;
            }
        }

	    static {
            // PARSER is assigned before the default instance is built. The default instance comes
            // from the no-init constructor followed by initFields, which gives PUB_SUCCESS, no
            // presence bit and an empty unknown-field set.
            PARSER = new AbstractParser<PubAckPayload>() {
            @Override
            public PubAckPayload parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new PubAckPayload(input, extensionRegistry);
            }
        };

            defaultInstance = new PubAckPayload(true);
            defaultInstance.initFields();
        }

        /**
         * Reads tags until readTag returns 0 at the end of input, or until parseUnknownField
         * returns false for a tag that ends a group. Tag 8 is field 1 as a varint. A raw 2 becomes
         * OPENID_NOT_MATCH and sets bit 0. A raw 9, which valueOf maps to null, is kept as unknown
         * varint field 1 and leaves the bit clear. Any other tag goes to the unknown-field set.
         */
        private PubAckPayload(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            // Sets the default first, so a stream without field 1 leaves ackType_ at PUB_SUCCESS
            // instead of null.
            initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            while (!done) {
                try {
                    try {
                        int tag;
                        tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                int rawValue = input.readEnum();
                                PubAckType value = PubAckType.valueOf(rawValue);
                                if (value == null) {
                                    unknownFields.mergeVarintField(1, rawValue);
                                    break;
                                }
                                // When field 1 appears more than once, each known value overwrites
                                // the previous one, so the last known value in the stream wins.
                                this.bitField0_ |= 1;
                                this.ackType_ = value;
                                break;
                            default:
                                if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                    break;
                                }
                                break;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Attaches this partly built message to the exception, so a builder's
                        // mergeFrom can keep what was read before the error.
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e2) {
                        // Other I/O errors are wrapped in InvalidProtocolBufferException, the only
                        // checked exception parsePartialFrom may throw, with the partial message
                        // attached as well.
                        throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                    }
                } catch (Throwable th) {
                    // On any failure the unknown fields collected so far are still frozen into the
                    // final field before rethrowing. The unfinished message handed out through the
                    // exception therefore has a usable unknown-field set.
                    this.unknownFields = unknownFields.build();
                    makeExtensionsImmutable();
                    throw th;
                }
            }
            // Normal end of input: freezes the collected unknown fields. makeExtensionsImmutable
            // is the library's hook for extension state.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }

        /**
         * Takes the unknown fields from the builder. buildPartial then assigns ackType_ and
         * bitField0_ directly on the new object.
         */
        private PubAckPayload(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only for the default instance. ackType_ stays null until the static block calls
         * initFields.
         */
        private PubAckPayload(boolean noInit) {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static PubAckPayload getDefaultInstance() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

	    public static final Descriptors.Descriptor getDescriptor() {
		    return MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_descriptor;
	    }

	    protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_fieldAccessorTable.ensureFieldAccessorsInitialized(PubAckPayload.class, Builder.class);
        }

	    public final Parser<PubAckPayload> getParserForType() {
		    return PARSER;
	    }

	    public final boolean hasAckType() {
            return (this.bitField0_ & 1) == 1;
        }

        public final PubAckType getAckType() {
            return this.ackType_;
        }

        private void initFields() {
            this.ackType_ = PubAckType.PUB_SUCCESS;
        }

        /**
         * The first call stores 1 and returns true, because there is no required field. The false
         * branch is reached only for a cached 0, which this class never stores.
         */
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == (byte) -1) {
                this.memoizedIsInitialized = (byte) 1;
                return true;
            } else if (isInitialized == (byte) 1) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Calls getSerializedSize first so the size is cached before any byte is written. It then
         * writes field 1 only when present, followed by the unknown fields. For OPENID_NOT_MATCH
         * the output begins with tag byte 8 followed by varint 2.
         */
        public final void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeEnum(1, this.ackType_.getNumber());
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * For a present ack type, computeEnumSize(1, n) counts one tag byte plus the varint for n.
         * Every PubAckType number from 0 to 4 fits in one varint byte, so the field costs 2 bytes.
         * An absent field costs 0, and the unknown fields' size is added in both cases.
         */
        public final int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size = 0 + CodedOutputStream.computeEnumSize(1, this.ackType_.getNumber());
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * Delegates to the library's Java-serialization hook, which replaces the object with its
         * serialized protobuf form.
         */
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Every static parseFrom overload delegates to PARSER, which parses and then throws if
         * isInitialized is false. For this class that check always passes.
         */
        public static PubAckPayload parseFrom(com.google.protobuf.ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PubAckPayload parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PubAckPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PubAckPayload parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PubAckPayload parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static PubAckPayload parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes as one message, so several
         * messages can follow each other on one stream.
         */
        public static PubAckPayload parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static PubAckPayload parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static PubAckPayload parseFrom(com.google.protobuf.CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static PubAckPayload parseFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

	    /**
	     * Each call returns a new builder in the default state.
	     */
	    public static Builder newBuilder() {
		    return Builder.create();
	    }

	    public final Builder newBuilderForType() {
		    return newBuilder();
	    }

	    /**
	     * Starts a builder from the prototype's set field and unknown fields through the typed
	     * mergeFrom; an unset ack type stays unset in the builder.
	     */
	    public static Builder newBuilder(PubAckPayload prototype) {
		    return newBuilder().mergeFrom(prototype);
	    }

	    public final Builder toBuilder() {
		    return newBuilder(this);
	    }

	    /**
	     * Gives the library a builder linked to a parent, so changes made inside it are reported
	     * upward through onChanged.
	     */
	    protected final Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
		    return new Builder(parent);
	    }

	    public final PubAckPayload getDefaultInstanceForType() {
		    return defaultInstance;
	    }
    }

    /**
     * Message with a repeated SubReturnCode field at number 1 and no presence bits. The list's
     * size is the number of codes received, and an empty list is the default.
     */
    public static final class UnSubAckPayload extends GeneratedMessage implements UnSubAckPayloadOrBuilder {
        public static final int RETURN_CODE_FIELD_NUMBER = 1;
        /**
         * Declared before defaultInstance, whose static block sits at the end of the class. Static
         * initializers run in text order, so PARSER exists first.
         */
        public static final Parser<UnSubAckPayload> PARSER = new com.google.protobuf.AbstractParser<UnSubAckPayload>() {
            @Override
            public UnSubAckPayload parsePartialFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new UnSubAckPayload(input, extensionRegistry);
            }
        };
        private static final long serialVersionUID = 0;
        private static final UnSubAckPayload defaultInstance;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        private final UnknownFieldSet unknownFields;
        /**
         * Unmodifiable once the message is built or parsed. It is the shared empty list when no
         * code was read or set.
         */
        private List<SubReturnCode> returnCode_;

        private UnSubAckPayload(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private UnSubAckPayload(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Field 1 is accepted in both encodings, unpacked and packed, and may mix them in one
         * stream; values are appended in stream order. Bit 0 of mutableBits records that
         * returnCode_ was replaced by a fresh ArrayList, so nothing is ever added to the immutable
         * empty list from initFields.
         */
        private UnSubAckPayload(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            initFields();
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
            boolean done = false;
            int mutableBits = 0;
            while (!done) {
                try {
                    try {
                        int tag = input.readTag();
                        if (tag != 0) {
                            // Tag 8 carries a single enum value, tag 10 a packed run of them.
                            if (tag == 8) {
                                int rawValue = input.readEnum();
                                SubReturnCode code = SubReturnCode.valueOf(rawValue);
                                // An unrecognised number, such as 5, is not appended. It is kept
                                // as unknown varint field 1, so writeTo emits it again after all
                                // known codes.
                                if (code == null) {
                                    unknownFieldsBuilder.mergeVarintField(1, rawValue);
                                } else {
                                    if ((mutableBits & 1) != 1) {
                                        this.returnCode_ = new ArrayList<>();
                                        mutableBits |= 1;
                                    }
                                    this.returnCode_.add(code);
                                }
                            } else if (tag != 10) {
                                if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                                    done = true;
                                }
                            } else {
                                // pushLimit confines the loop to the packed run. For a length of
                                // 3, exactly the next 3 bytes are read; each SubReturnCode number
                                // is one varint byte, so the loop runs 3 times. popLimit then
                                // restores the outer limit for the tags that follow.
                                int oldLimit = input.pushLimit(input.readRawVarint32());
                                while (input.getBytesUntilLimit() > 0) {
                                    int rawValue = input.readEnum();
                                    SubReturnCode code = SubReturnCode.valueOf(rawValue);
                                    if (code == null) {
                                        unknownFieldsBuilder.mergeVarintField(1, rawValue);
                                    } else {
                                        if ((mutableBits & 1) != 1) {
                                            this.returnCode_ = new ArrayList<>();
                                            mutableBits |= 1;
                                        }
                                        this.returnCode_.add(code);
                                    }
                                }
                                input.popLimit(oldLimit);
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
                    // Wraps the list even on failure, so the unfinished message attached to the
                    // exception cannot be changed through getReturnCodeList.
                    if ((mutableBits & 1) == 1) {
                        this.returnCode_ = Collections.unmodifiableList(this.returnCode_);
                    }
                    this.unknownFields = unknownFieldsBuilder.build();
                    makeExtensionsImmutable();
                    throw th;
                }
            }
            // Only a list created by this constructor is wrapped; the shared empty list from
            // initFields is left as it is.
            if ((mutableBits & 1) == 1) {
                this.returnCode_ = Collections.unmodifiableList(this.returnCode_);
            }
            this.unknownFields = unknownFieldsBuilder.build();
            makeExtensionsImmutable();
        }

        public static UnSubAckPayload getDefaultInstance() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_descriptor;
        }

        public static UnSubAckPayload parseFrom(InputStream inputStream) throws IOException {
            return PARSER.parseFrom(inputStream);
        }

        public static UnSubAckPayload parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(inputStream, extensionRegistry);
        }

        public static UnSubAckPayload parseDelimitedFrom(InputStream inputStream) throws IOException {
            return PARSER.parseDelimitedFrom(inputStream);
        }

        public static UnSubAckPayload parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(inputStream, extensionRegistry);
        }

        public static UnSubAckPayload parseFrom(com.google.protobuf.ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubAckPayload parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UnSubAckPayload parseFrom(com.google.protobuf.CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UnSubAckPayload parseFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static UnSubAckPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubAckPayload parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Empty list by default; the parse constructor replaces it only when a known code is read.
         */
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
        public final Parser<UnSubAckPayload> getParserForType() {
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
            // Returns the internal list itself. It is unmodifiable or the shared empty list, so
            // callers cannot change the message through it.
            return this.returnCode_;
        }

        @Override
        public final int getSerializedSize() {
            // Counts each code as its varint plus one tag byte, which matches the unpacked output
            // of writeTo. SUB_SUCCESS and SUB_FAILURE give dataSize 1 + 1 = 2 plus 2 tag bytes, so
            // 4 bytes before the unknown fields.
            int cachedSize = this.memoizedSerializedSize;
            if (cachedSize != -1) {
                return cachedSize;
            }
            int dataSize = 0;
            for (int index = 0; index < this.returnCode_.size(); index++) {
                dataSize += CodedOutputStream.computeEnumSizeNoTag(this.returnCode_.get(index).getNumber());
            }
            int size = 0 + dataSize + (this.returnCode_.size() * 1) + getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        @Override
        public final boolean isInitialized() {
            // There are no required fields: the first call stores 1, and every later call returns
            // the cached result.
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
        protected final Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return new Builder(parent);
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        @Override
        public final void writeTo(CodedOutputStream codedOutputStream) throws IOException {
            // Writes each code with its own tag 8, in list order, although the parser also accepts
            // the packed form.
            getSerializedSize();
            for (int i = 0; i < this.returnCode_.size(); i++) {
                codedOutputStream.writeEnum(1, this.returnCode_.get(i).getNumber());
            }
            getUnknownFields().writeTo(codedOutputStream);
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_fieldAccessorTable.ensureFieldAccessorsInitialized(UnSubAckPayload.class, Builder.class);
        }

        /**
         * Bit 0 of bitField0_ means returnCode_ is an ArrayList owned by this builder. While it is
         * clear, the list may be the shared empty list or a built message's list, and it must be
         * copied before any change.
         */
        public static final class Builder extends GeneratedMessage.Builder<Builder> implements UnSubAckPayloadOrBuilder {
            private int bitField0_;
            private List<SubReturnCode> returnCode_ = Collections.emptyList();

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_descriptor;
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Copies into a new ArrayList on the first change after creation, clear, buildPartial
             * or a list-adopting merge. It then sets bit 0, so later changes edit the copy in
             * place.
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

                        public final com.google.protobuf.AbstractMessageLite.Builder clone_2() {
                return clone();
            }

            /**
             * Makes the list owned first, then appends the values in iteration order through the
             * library helper and reports the change.
             */
            public final Builder addAllReturnCode(Iterable<? extends SubReturnCode> iterable) {
                ensureReturnCodeIsMutable();
                GeneratedMessage.Builder.addAll(iterable, this.returnCode_);
                onChanged();
                return this;
            }

            /**
             * Null is rejected before the list is touched, so a null never enters the list and
             * getNumber in writeTo never meets one.
             */
            public final Builder addReturnCode(SubReturnCode subReturnCode) {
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
                UnSubAckPayload unSubAckPayload = new UnSubAckPayload(this);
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
                this.bitField0_ &= -2;
                return this;
            }

            /**
             * Replaces the list with the shared empty list instead of emptying it in place. A
             * message built earlier may hold the old list.
             */
            public final Builder clearReturnCode() {
                this.returnCode_ = Collections.emptyList();
                this.bitField0_ &= -2;
                onChanged();
                return this;
            }

            @Override
            public final Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            @Override
            public final Descriptors.Descriptor getDescriptorForType() {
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
                // Returns a read-only view of the current list object, not a copy. In-place edits
                // made later can show through it, but a later copy or clear replaces the object
                // and leaves the view on the old list.
                return Collections.unmodifiableList(this.returnCode_);
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            @Override
            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubAckPayload_fieldAccessorTable.ensureFieldAccessorsInitialized(UnSubAckPayload.class, Builder.class);
            }

            /**
             * Appends the other message's codes after this builder's. When this builder has none,
             * it adopts the other list object itself and clears bit 0, so the copy is only made if
             * a later change needs one.
             */
            public final Builder mergeFrom(UnSubAckPayload unSubAckPayload) {
                if (unSubAckPayload == UnSubAckPayload.getDefaultInstance()) {
                    return this;
                }
                if (!unSubAckPayload.returnCode_.isEmpty()) {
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
            public final Builder mergeFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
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
             * Replaces the code at index; an index outside 0 to count − 1 throws from
             * ArrayList.set after the list has been made owned.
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
            public final Builder mergeFrom(Message other) {
                if (other instanceof UnSubAckPayload) {
                    return mergeFrom((UnSubAckPayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

            /**
             * Starts with the shared empty list and bit 0 clear, like the default instance.
             */
            private Builder() {
                maybeForceBuilderInitialization();
            }
        }

        static {
            // Builds the default instance without parsing and then gives it the empty list through
            // initFields.
            UnSubAckPayload unSubAckPayload = new UnSubAckPayload(true);
            defaultInstance = unSubAckPayload;
            unSubAckPayload.initFields();
        }
    }

    /**
     * Read access shared by UnSubAckPayload and its Builder, so code can read codes from either
     * one without building.
     */
    public interface UnSubAckPayloadOrBuilder extends MessageOrBuilder {
        SubReturnCode getReturnCode(int i);

        int getReturnCodeCount();

        List<SubReturnCode> getReturnCodeList();
    }

    /**
     * Message with a required topic name (field 1) and an optional app key (field 2). Each string
     * field holds either a String or a ByteString value and may be swapped between the two forms by the
     * getters, so the field's type is not fixed after construction.
     */
    public static final class UnSubscribeTopic extends GeneratedMessage implements UnSubscribeTopicOrBuilder {
        /**
         * Field 2 is length-delimited, so its tag is (2 << 3) | 2 = 18; field 1 gives (1 << 3) | 2
         * = 10.
         */
        public static final int APP_KEY_FIELD_NUMBER = 2;
        public static final int TOPIC_NAME_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0;
        /**
         * Bit 0 marks the topic name as present and bit 1 the app key; the getters return the
         * empty default when the matching bit is clear.
         */
        private int bitField0_;
        private Object appKey_;
        /**
         * -1 means not computed, 0 not initialized (topic name missing) and 1 initialized.
         */
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        private Object topicName_;
        private final UnknownFieldSet unknownFields;
        public static final Parser<UnSubscribeTopic> PARSER = new AbstractParser<UnSubscribeTopic>() {
            @Override
            public UnSubscribeTopic parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new UnSubscribeTopic(input, extensionRegistry);
            }
        };
        /**
         * Created by the no-init constructor; the static block below then sets both string fields
         * to empty Strings.
         */
        private static final UnSubscribeTopic defaultInstance = new UnSubscribeTopic(true);

        static {
            defaultInstance.initFields();
        }

        public static UnSubscribeTopic getDefaultInstance() {
            return defaultInstance;
        }

        private UnSubscribeTopic(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private UnSubscribeTopic(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        @Override
        public final UnSubscribeTopic getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Both string fields are kept as the raw ByteString from readBytes, with no UTF-8 check
         * here; decoding waits until a String getter is called. A tag seen twice keeps the later
         * bytes. The finally block freezes the unknown fields whether parsing ends normally or
         * throws.
         */
        private UnSubscribeTopic(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            initFields();
            boolean done = false;
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
            try {
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 10:
                            this.bitField0_ |= 1;
                            this.topicName_ = input.readBytes();
                            break;
                        case 18:
                            this.bitField0_ |= 2;
                            this.appKey_ = input.readBytes();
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
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFieldsBuilder.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_descriptor;
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_fieldAccessorTable.ensureFieldAccessorsInitialized(UnSubscribeTopic.class, Builder.class);
        }

        @Override
        public final Parser<UnSubscribeTopic> getParserForType() {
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
            // Decodes the stored bytes. The String is cached only when bs.isValidUtf8() holds; otherwise the
            // bytes are kept and decoded again on each call.
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.topicName_ = s;
            }
            return s;
        }

        /**
         * A stored String is converted once with copyFromUtf8, and the bytes replace it, so
         * repeated sizing and writing reuse the same ByteString.
         */
        @Override
        public final com.google.protobuf.ByteString getTopicNameBytes() {
            Object ref = this.topicName_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                this.topicName_ = b;
                return b;
            }
            return (com.google.protobuf.ByteString) ref;
        }

        @Override
        public final boolean hasAppKey() {
            return (this.bitField0_ & 2) == 2;
        }

        /**
         * Returns the empty String from initFields while the app key is absent. A caller that must
         * tell an absent key from an empty one checks hasAppKey.
         */
        @Override
        public final String getAppKey() {
            Object ref = this.appKey_;
            if (ref instanceof String) {
                return (String) ref;
            }
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.appKey_ = s;
            }
            return s;
        }

        /**
         * Like getTopicNameBytes: the first call on a String field stores the encoded bytes in its
         * place.
         */
        @Override
        public final com.google.protobuf.ByteString getAppKeyBytes() {
            Object ref = this.appKey_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                this.appKey_ = b;
                return b;
            }
            return (com.google.protobuf.ByteString) ref;
        }

        /**
         * Both fields start as empty Strings, which the getters return while the matching presence
         * bit is clear.
         */
        private void initFields() {
            this.topicName_ = "";
            this.appKey_ = "";
        }

        /**
         * The topic name is required. Without it the first call caches 0 and returns false, which
         * makes build and PARSER.parseFrom throw. The app key does not affect the result.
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
            // getSerializedSize runs first, and through getXBytes it turns each set String field
            // into a ByteString. The writes below then reuse those same objects.
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeBytes(1, getTopicNameBytes());
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeBytes(2, getAppKeyBytes());
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * A topic name "news" costs 1 tag byte + 1 length byte + 4 data bytes = 6. An app key "k1"
         * adds 1 + 1 + 2 = 4, so 10 bytes before the unknown fields.
         */
        @Override
        public final int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if ((this.bitField0_ & 1) == 1) {
                size2 = 0 + CodedOutputStream.computeBytesSize(1, getTopicNameBytes());
            }
            if ((this.bitField0_ & 2) == 2) {
                size2 += CodedOutputStream.computeBytesSize(2, getAppKeyBytes());
            }
            int size3 = size2 + getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size3;
            return size3;
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static UnSubscribeTopic parseFrom(com.google.protobuf.ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubscribeTopic parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UnSubscribeTopic parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubscribeTopic parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UnSubscribeTopic parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UnSubscribeTopic parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static UnSubscribeTopic parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static UnSubscribeTopic parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static UnSubscribeTopic parseFrom(com.google.protobuf.CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UnSubscribeTopic parseFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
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
        protected final Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return new Builder(parent);
        }

        /**
         * Both fields start as empty Strings with their bits clear. A field holds whichever form
         * was last set or converted by a getter.
         */
        public static final class Builder extends GeneratedMessage.Builder implements UnSubscribeTopicOrBuilder {
            private int bitField0_;
            private Object topicName_ = "";
            private Object appKey_ = "";

                        /**
                         * Returns clone() under the library's AbstractMessageLite.Builder return
                         * type.
                         */
                        public final com.google.protobuf.AbstractMessageLite.Builder clone_2() {
                return clone();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_descriptor;
            }

            @Override
            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_fieldAccessorTable.ensureFieldAccessorsInitialized(UnSubscribeTopic.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * Reads the library's alwaysUseFieldBuilders flag and discards it; there is no nested
             * message field to build.
             */
            private void maybeForceBuilderInitialization() {
                boolean z = UnSubscribeTopic.alwaysUseFieldBuilders;
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * -2 clears bit 0 and -3 clears bit 1, since -3 is all ones except the second-lowest
             * bit. Each field goes back to an empty String.
             */
            @Override
            public final Builder clear() {
                super.clear();
                this.topicName_ = "";
                this.bitField0_ &= -2;
                this.appKey_ = "";
                this.bitField0_ &= -3;
                return this;
            }

            @Override
            public final Builder clone() {
                // Builds a partial message from this builder and merges it into a fresh builder.
                return create().mergeFrom(buildPartial());
            }

            @Override
            public final Descriptors.Descriptor getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribeTopic_descriptor;
            }

            @Override
            public final UnSubscribeTopic getDefaultInstanceForType() {
                return UnSubscribeTopic.getDefaultInstance();
            }

            /**
             * Throws through newUninitializedMessageException when the topic name was never set.
             */
            @Override
            public final UnSubscribeTopic build() {
                UnSubscribeTopic result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            /**
             * Presence bits are copied one by one, and the stored String or ByteString objects are
             * handed over as they are. Both types are immutable, so the message and the builder
             * can share them.
             */
            @Override
            public final UnSubscribeTopic buildPartial() {
                UnSubscribeTopic result = new UnSubscribeTopic(this);
                int from_bitField02 = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField02 & 1) == 1) {
                    to_bitField0_ = 0 | 1;
                }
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
            public final Builder mergeFrom(Message o) {
                if (o instanceof UnSubscribeTopic) {
                    return mergeFrom((UnSubscribeTopic) o);
                }
                super.mergeFrom(o);
                return this;
            }

            /**
             * Copies the other message's stored form, String or ByteString, without decoding. A
             * field absent in the other message leaves this builder's value alone.
             */
            public final Builder mergeFrom(UnSubscribeTopic other) {
                if (other == UnSubscribeTopic.getDefaultInstance()) {
                    return this;
                }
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

            /**
             * Mirrors the message rule: only the topic name must be present.
             */
            @Override
            public final boolean isInitialized() {
                if (!hasTopicName()) {
                    return false;
                }
                return true;
            }

            /**
             * On success the parsed message is merged inside the try and returned. On
             * InvalidProtocolBufferException the unfinished message is merged in the catch-all
             * block before the exception is rethrown.
             */
            @Override
            public final Builder mergeFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                UnSubscribeTopic parsedMessage = null;
                try {
                    try {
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

            /**
             * Stores the decoded String even when the bytes are not valid UTF-8, so the next call
             * returns it without decoding again.
             */
            @Override
            public final String getTopicName() {
                Object ref = this.topicName_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
                this.topicName_ = s;
                return s;
            }

            /**
             * Null is rejected; a set value, even an empty one, marks the topic name as present,
             * which is enough for isInitialized.
             */
            public final Builder setTopicName(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.topicName_ = value;
                onChanged();
                return this;
            }

            @Override
            public final com.google.protobuf.ByteString getTopicNameBytes() {
                Object ref = this.topicName_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                    this.topicName_ = b;
                    return b;
                }
                return (com.google.protobuf.ByteString) ref;
            }

            /**
             * Stores the ByteString as given; it is decoded only if getTopicName is called later.
             */
            public final Builder setTopicNameBytes(com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.topicName_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears bit 0 and puts back the default instance's topic name, the empty String from
             * initFields.
             */
            public final Builder clearTopicName() {
                this.bitField0_ &= -2;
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
                String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
                this.appKey_ = s;
                return s;
            }

            /**
             * Marks the app key present even for an empty value, so it is then written out as
             * field 2 with length 0.
             */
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
            public final com.google.protobuf.ByteString getAppKeyBytes() {
                Object ref = this.appKey_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                    this.appKey_ = b;
                    return b;
                }
                return (com.google.protobuf.ByteString) ref;
            }

            public final Builder setAppKeyBytes(com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.appKey_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears bit 1 and restores the default instance's empty app key.
             */
            public final Builder clearAppKey() {
                this.bitField0_ &= -3;
                this.appKey_ = UnSubscribeTopic.getDefaultInstance().getAppKey();
                onChanged();
                return this;
            }
        }
    }

    /**
     * Read access shared by UnSubscribeTopic and its Builder; each String getter has a ByteString
     * twin that gives the raw UTF-8 form.
     */
    public interface UnSubscribeTopicOrBuilder extends MessageOrBuilder {
        String getAppKey();

        com.google.protobuf.ByteString getAppKeyBytes();

        String getTopicName();

        com.google.protobuf.ByteString getTopicNameBytes();

        boolean hasAppKey();

        boolean hasTopicName();
    }

    /**
     * getTopicsOrBuilder lets a builder hand out either a finished topic or a live topic builder
     * through one type.
     */
    public interface UnSubscribePayloadOrBuilder extends MessageOrBuilder {
        UnSubscribeTopic getTopics(int i);

        int getTopicsCount();

        List<UnSubscribeTopic> getTopicsList();

        UnSubscribeTopicOrBuilder getTopicsOrBuilder(int i);

        List<? extends UnSubscribeTopicOrBuilder> getTopicsOrBuilderList();
    }

    /**
     * Message with repeated UnSubscribeTopic entries at field 1. It counts as initialized only
     * when every entry has a topic name; an empty list is allowed.
     */
    public static final class UnSubscribePayload extends GeneratedMessage implements UnSubscribePayloadOrBuilder {
        public static final int TOPICS_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0;
        public static final Parser<UnSubscribePayload> PARSER = new com.google.protobuf.AbstractParser<UnSubscribePayload>() {
            public final UnSubscribePayload parsePartialFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new UnSubscribePayload(input, extensionRegistry);
            }
        };
        /**
         * Default instance, given an empty topic list by the static block below.
         */
        private static final UnSubscribePayload defaultInstance = new UnSubscribePayload(true);
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        private final UnknownFieldSet unknownFields;
        /**
         * Unmodifiable once the message is built or parsed; the shared empty list while there are
         * no topics.
         */
        private List<UnSubscribeTopic> topics_;

        static {
            defaultInstance.initFields();
        }

        /**
         * Holds the topics in one of two forms: a plain list in topics_ while topicsBuilder_ is
         * null, or a RepeatedFieldBuilder in topicsBuilder_, after which topics_ is null. Each
         * method checks topicsBuilder_ to pick the form. Bit 0 of bitField0_ only matters in list
         * form, where it means topics_ is an ArrayList owned by this builder.
         */
        public static final class Builder extends GeneratedMessage.Builder<Builder> implements UnSubscribePayloadOrBuilder {
            private int bitField0_;
            private RepeatedFieldBuilder<UnSubscribeTopic, UnSubscribeTopic.Builder, UnSubscribeTopicOrBuilder> topicsBuilder_;
            private List<UnSubscribeTopic> topics_ = Collections.emptyList();

            /**
             * Returns clone() under the library's AbstractMessageLite.Builder return type.
             */
            public final com.google.protobuf.AbstractMessageLite.Builder clone_2() {
                return clone();
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_descriptor;
            }

            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_fieldAccessorTable.ensureFieldAccessorsInitialized(UnSubscribePayload.class,
                        Builder.class);
            }

            /**
             * Switches to field-builder form at once when the library's alwaysUseFieldBuilders
             * flag is set; otherwise the switch waits until a nested builder is requested.
             */
            private void maybeForceBuilderInitialization() {
                if (UnSubscribePayload.alwaysUseFieldBuilders) {
                    getTopicsFieldBuilder();
                }
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * In list form, drops the list and clears bit 0. In field-builder form, empties the
             * field builder but keeps it, so the builder form stays in use.
             */
            public final Builder clear() {
                super.clear();
                if (this.topicsBuilder_ == null) {
                    this.topics_ = Collections.emptyList();
                    this.bitField0_ &= -2;
                } else {
                    this.topicsBuilder_.clear();
                }
                return this;
            }

            public final Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public final Descriptors.Descriptor getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_descriptor;
            }

            public final UnSubscribePayload getDefaultInstanceForType() {
                return UnSubscribePayload.getDefaultInstance();
            }

            /**
             * Throws when any topic in the list lacks a topic name, because the built message's
             * isInitialized checks each entry.
             */
            public final UnSubscribePayload build() {
                UnSubscribePayload result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            /**
             * In list form, the owned list is frozen and bit 0 cleared before it is shared with
             * the message, so later builder edits copy it. In field-builder form, the field
             * builder produces the message's list from its entries.
             */
            public final UnSubscribePayload buildPartial() {
                UnSubscribePayload result = new UnSubscribePayload(this);
                int from_bitField0_ = this.bitField0_;
                if (this.topicsBuilder_ == null) {
                    if ((from_bitField0_ & 1) == 1) {
                        this.topics_ = Collections.unmodifiableList(this.topics_);
                        this.bitField0_ &= -2;
                    }
                    result.topics_ = this.topics_;
                } else {
                    result.topics_ = this.topicsBuilder_.build();
                }
                onBuilt();
                return result;
            }

            public final Builder mergeFrom(Message other) {
                if (other instanceof UnSubscribePayload) {
                    return mergeFrom((UnSubscribePayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

            /**
             * In list form this works like the other repeated merges: adopt the other list when
             * this one is empty, otherwise append. In field-builder form with no entries, the
             * empty field builder is disposed and the other list adopted; it returns to list form
             * unless the alwaysUseFieldBuilders flag creates a field builder again.
             */
            public final Builder mergeFrom(UnSubscribePayload other) {
                if (other == UnSubscribePayload.getDefaultInstance()) {
                    return this;
                }
                if (this.topicsBuilder_ == null) {
                    if (!other.topics_.isEmpty()) {
                        if (this.topics_.isEmpty()) {
                            this.topics_ = other.topics_;
                            this.bitField0_ &= -2;
                        } else {
                            ensureTopicsIsMutable();
                            this.topics_.addAll(other.topics_);
                        }
                        onChanged();
                    }
                } else if (!other.topics_.isEmpty()) {
                    if (this.topicsBuilder_.isEmpty()) {
                        this.topicsBuilder_.dispose();
                        this.topicsBuilder_ = null;
                        this.topics_ = other.topics_;
                        this.bitField0_ &= -2;
                        this.topicsBuilder_ = UnSubscribePayload.alwaysUseFieldBuilders ? getTopicsFieldBuilder() : null;
                    } else {
                        this.topicsBuilder_.addAllMessages(other.topics_);
                    }
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Checks every topic in whichever form is active; one topic without a name makes the
             * whole builder uninitialized.
             */
            public final boolean isInitialized() {
                for (int i = 0; i < getTopicsCount(); i++) {
                    if (!getTopics(i).isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Merges the fully parsed message on success. On InvalidProtocolBufferException, it
             * merges the unfinished message from the exception and then rethrows.
             */
            public final Builder mergeFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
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
             * Used only in list form: copies a shared list once and sets bit 0, so later edits
             * stay private to this builder.
             */
            private void ensureTopicsIsMutable() {
                if ((this.bitField0_ & 1) != 1) {
                    this.topics_ = new ArrayList<>(this.topics_);
                    this.bitField0_ |= 1;
                }
            }

            /**
             * In list form returns a read-only view of topics_; in field-builder form the field
             * builder supplies the list of its messages.
             */
            public final List<UnSubscribeTopic> getTopicsList() {
                if (this.topicsBuilder_ == null) {
                    return Collections.unmodifiableList(this.topics_);
                }
                return this.topicsBuilder_.getMessageList();
            }

            public final int getTopicsCount() {
                if (this.topicsBuilder_ == null) {
                    return this.topics_.size();
                }
                return this.topicsBuilder_.getCount();
            }

            public final UnSubscribeTopic getTopics(int index) {
                if (this.topicsBuilder_ == null) {
                    return this.topics_.get(index);
                }
                return this.topicsBuilder_.getMessage(index);
            }

            /**
             * In list form a null value throws here; in field-builder form the value goes straight
             * to the field builder. An index outside the list throws from the list in either form.
             */
            public final Builder setTopics(int index, UnSubscribeTopic value) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.setMessage(index, value);
                } else if (value == null) {
                    throw new NullPointerException();
                } else {
                    ensureTopicsIsMutable();
                    this.topics_.set(index, value);
                    onChanged();
                }
                return this;
            }

            /**
             * Calls build on the given topic builder, which throws when that builder has no topic
             * name. An incomplete topic therefore cannot enter this way, unlike through the
             * overload that takes a partial message.
             */
            public final Builder setTopics(int index, UnSubscribeTopic.Builder builderForValue) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * Appends one topic. The message is stored as given, so it is not checked for a topic
             * name until this payload's isInitialized runs.
             */
            public final Builder addTopics(UnSubscribeTopic value) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.addMessage(value);
                } else if (value == null) {
                    throw new NullPointerException();
                } else {
                    ensureTopicsIsMutable();
                    this.topics_.add(value);
                    onChanged();
                }
                return this;
            }

            /**
             * Inserts before the element now at index; an index equal to the count appends.
             */
            public final Builder addTopics(int index, UnSubscribeTopic value) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.addMessage(index, value);
                } else if (value == null) {
                    throw new NullPointerException();
                } else {
                    ensureTopicsIsMutable();
                    this.topics_.add(index, value);
                    onChanged();
                }
                return this;
            }

            /**
             * Builds the given topic builder first, so a missing topic name throws before anything
             * is added.
             */
            public final Builder addTopics(UnSubscribeTopic.Builder builderForValue) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.add(builderForValue.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public final Builder addTopics(int index, UnSubscribeTopic.Builder builderForValue) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * In list form, makes the list owned and appends every value in iteration order; in
             * field-builder form, the field builder takes them.
             */
            public final Builder addAllTopics(Iterable<? extends UnSubscribeTopic> values) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    GeneratedMessage.Builder.addAll(values, this.topics_);
                    onChanged();
                } else {
                    this.topicsBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * In list form, swaps in the shared empty list and clears bit 0; in field-builder
             * form, empties the field builder and keeps it.
             */
            public final Builder clearTopics() {
                if (this.topicsBuilder_ == null) {
                    this.topics_ = Collections.emptyList();
                    this.bitField0_ &= -2;
                    onChanged();
                } else {
                    this.topicsBuilder_.clear();
                }
                return this;
            }

            /**
             * Removes the topic at index and shifts later entries down by one; an invalid index
             * throws from the list or the field builder.
             */
            public final Builder removeTopics(int index) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.remove(index);
                    onChanged();
                } else {
                    this.topicsBuilder_.remove(index);
                }
                return this;
            }

            /**
             * Forces field-builder form and returns a nested builder for the topic at index.
             * Changes made through it appear in later builds of this payload.
             */
            public final UnSubscribeTopic.Builder getTopicsBuilder(int index) {
                return (UnSubscribeTopic.Builder) getTopicsFieldBuilder().getBuilder(index);
            }

            /**
             * Returns the stored message in list form, or the field builder's current message or
             * builder in field-builder form, without forcing a switch.
             */
            public final UnSubscribeTopicOrBuilder getTopicsOrBuilder(int index) {
                if (this.topicsBuilder_ == null) {
                    return this.topics_.get(index);
                }
                return this.topicsBuilder_.getMessageOrBuilder(index);
            }

            /**
             * Read-only in both forms; in list form it is a view of topics_, not a copy.
             */
            public final List<? extends UnSubscribeTopicOrBuilder> getTopicsOrBuilderList() {
                if (this.topicsBuilder_ != null) {
                    return this.topicsBuilder_.getMessageOrBuilderList();
                }
                return Collections.unmodifiableList(this.topics_);
            }

            /**
             * Forces field-builder form and appends a new topic builder seeded from the default
             * instance. Its topic name stays unset until the caller sets it, so building the
             * payload before then throws.
             */
            public final UnSubscribeTopic.Builder addTopicsBuilder() {
                return (UnSubscribeTopic.Builder) getTopicsFieldBuilder().addBuilder(UnSubscribeTopic.getDefaultInstance());
            }

            /**
             * Like addTopicsBuilder(), but inserts the new entry before the given index.
             */
            public final UnSubscribeTopic.Builder addTopicsBuilder(int index) {
                return (UnSubscribeTopic.Builder) getTopicsFieldBuilder().addBuilder(index, UnSubscribeTopic.getDefaultInstance());
            }

            public final List<UnSubscribeTopic.Builder> getTopicsBuilderList() {
                return getTopicsFieldBuilder().getBuilderList();
            }

            /**
             * Creates the field builder once from the current list. The second argument says
             * whether topics_ is this builder's own list, so a shared list is copied before
             * changes. getParentForChildren links nested topic builders back to this builder, and
             * the last argument passes this builder's current change state. topics_ is then set to
             * null to mark field-builder form.
             */
            private RepeatedFieldBuilder<UnSubscribeTopic, UnSubscribeTopic.Builder, UnSubscribeTopicOrBuilder> getTopicsFieldBuilder() {
                if (this.topicsBuilder_ == null) {
                    this.topicsBuilder_ = new RepeatedFieldBuilder<>(this.topics_, (this.bitField0_ & 1) == 1, getParentForChildren(), isClean());
                    this.topics_ = null;
                }
                return this.topicsBuilder_;
            }
        }

        /**
         * Takes the unknown fields from the builder; buildPartial then assigns topics_.
         */
        private UnSubscribePayload(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only for the default instance; topics_ stays null until the static block calls
         * initFields.
         */
        private UnSubscribePayload(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static UnSubscribePayload getDefaultInstance() {
            return defaultInstance;
        }

        public final UnSubscribePayload getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Each tag 10 holds one length-delimited UnSubscribeTopic, read with readMessage and
         * UnSubscribeTopic.PARSER and appended in stream order. readMessage parses the nested
         * entry partially, so a topic without a name is accepted here and only shows up later in
         * this payload's isInitialized.
         */
        private UnSubscribePayload(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
            initFields();
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            while (!done) {
                try {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // field 1 (topics), length-delimited
                            case 10:
                                if ((mutable_bitField0_ & 1) != 1) {
                                    this.topics_ = new ArrayList<>();
                                    mutable_bitField0_ |= 1;
                                }
                                this.topics_.add(input.readMessage(UnSubscribeTopic.PARSER, extensionRegistry));
                                break;
                            default:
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
                        throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                    }
                } catch (Throwable th) {
                    // Freezes the topics read so far even on failure, so the unfinished message
                    // attached to the exception is read-only.
                    if ((mutable_bitField0_ & 1) == 1) {
                        this.topics_ = Collections.unmodifiableList(this.topics_);
                    }
                    this.unknownFields = unknownFields.build();
                    makeExtensionsImmutable();
                    throw th;
                }
            }
            if ((mutable_bitField0_ & 1) == 1) {
                this.topics_ = Collections.unmodifiableList(this.topics_);
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_descriptor;
        }

        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_UnSubscribePayload_fieldAccessorTable.ensureFieldAccessorsInitialized(UnSubscribePayload.class,
                    Builder.class);
        }

        public final Parser<UnSubscribePayload> getParserForType() {
            return PARSER;
        }

        /**
         * Returns the internal list, which is unmodifiable or the shared empty list.
         */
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

        /**
         * Caches the result. An empty payload is initialized, while a single topic without a name
         * makes the whole payload uninitialized and stores 0.
         */
        public final boolean isInitialized() {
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

        /**
         * getSerializedSize caches the size of every topic first, so writeMessage can write each
         * topic's length prefix from that cache before its bytes.
         */
        public final void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            for (int i = 0; i < this.topics_.size(); i++) {
                output.writeMessage(1, this.topics_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * computeMessageSize adds the tag byte and the length varint to each topic's own size. A
         * 6-byte topic therefore costs 1 + 1 + 6 = 8, and two such topics cost 16 before the
         * unknown fields.
         */
        public final int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            for (int i = 0; i < this.topics_.size(); i++) {
                size2 += CodedOutputStream.computeMessageSize(1, this.topics_.get(i));
            }
            int size3 = size2 + getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size3;
            return size3;
        }

        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static UnSubscribePayload parseFrom(com.google.protobuf.ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubscribePayload parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UnSubscribePayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static UnSubscribePayload parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static UnSubscribePayload parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UnSubscribePayload parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static UnSubscribePayload parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static UnSubscribePayload parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static UnSubscribePayload parseFrom(com.google.protobuf.CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static UnSubscribePayload parseFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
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

        protected final Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return new Builder(parent);
        }
    }

    /**
     * Read access shared by SubAckPayload and its Builder.
     */
    public interface SubAckPayloadOrBuilder extends MessageOrBuilder {
        SubReturnCode getReturnCode(int index);

        int getReturnCodeCount();

        List<SubReturnCode> getReturnCodeList();
    }

    /**
     * Read access shared by SubscribeTopic and its Builder; each String getter has a ByteString
     * twin that gives the raw UTF-8 form.
     */
    public interface SubscribeTopicOrBuilder extends MessageOrBuilder {
        String getAppKey();

        com.google.protobuf.ByteString getAppKeyBytes();

        String getAppPkgname();

        com.google.protobuf.ByteString getAppPkgnameBytes();

        String getAppVersion();

        com.google.protobuf.ByteString getAppVersionBytes();

        String getSdkVersion();

        com.google.protobuf.ByteString getSdkVersionBytes();

        String getTopicName();

        com.google.protobuf.ByteString getTopicNameBytes();

        boolean hasAppKey();

        boolean hasAppPkgname();

        boolean hasAppVersion();

        boolean hasSdkVersion();

        boolean hasTopicName();
    }

    /**
     * Same shape as UnSubAckPayload: a repeated SubReturnCode at field 1, read unpacked or packed
     * and written unpacked, with no required fields.
     */
    public static final class SubAckPayload extends GeneratedMessage implements SubAckPayloadOrBuilder {
        public static final Parser<SubAckPayload> PARSER = new com.google.protobuf.AbstractParser<SubAckPayload>() {
            @Override
            public final SubAckPayload parsePartialFrom(com.google.protobuf.CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
                return new SubAckPayload(codedInputStream, extensionRegistryLite);
            }
        };
        public static final int RETURN_CODE_FIELD_NUMBER = 1;
        private static final SubAckPayload defaultInstance = new SubAckPayload(true);
        private static final long serialVersionUID = 0L;
        /**
         * Set inline here, so both private constructors start with no cached result and no cached
         * size.
         */
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private final UnknownFieldSet unknownFields;
        /**
         * Unmodifiable once the message is built or parsed; the shared empty list while no code is
         * held.
         */
        private List<SubReturnCode> returnCode_;

        static {
            defaultInstance.initFields();
        }

        private SubAckPayload(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private SubAckPayload(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static SubAckPayload getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final SubAckPayload getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_descriptor;
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_fieldAccessorTable.ensureFieldAccessorsInitialized(SubAckPayload.class, Builder.class);
        }

        @Override
        public final Parser<SubAckPayload> getParserForType() {
            return PARSER;
        }

        /**
         * The finally block runs on both success and failure. It freezes the list only when this
         * constructor created it, tracked by mutable_returnCode, and it freezes the unknown
         * fields. Both the returned message and an unfinished one carried by an exception are
         * therefore read-only.
         */
        private SubAckPayload(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            initFields();
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
            boolean mutable_returnCode = false;
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        done = true;
                    } else if (tag == 8) {
                        // Unpacked form: a raw 1 appends SUB_SUCCESS, while a raw 3 has no
                        // constant and is kept as unknown varint field 1, so it is written again
                        // after the known codes.
                        int rawValue2 = input.readEnum();
                        SubReturnCode value2 = SubReturnCode.valueOf(rawValue2);
                        if (value2 != null) {
                            if (!mutable_returnCode) {
                                this.returnCode_ = new ArrayList<>();
                                mutable_returnCode = true;
                            }
                            this.returnCode_.add(value2);
                        } else {
                            unknownFieldsBuilder.mergeVarintField(1, rawValue2);
                        }
                    } else if (tag == 10) {
                        // packed encoding: read values until the length-delimited limit is reached
                        int length = input.readRawVarint32();
                        int oldLimit = input.pushLimit(length);
                        while (input.getBytesUntilLimit() > 0) {
                            int rawValue = input.readEnum();
                            SubReturnCode value = SubReturnCode.valueOf(rawValue);
                            if (value == null) {
                                unknownFieldsBuilder.mergeVarintField(1, rawValue);
                            } else {
                                if (!mutable_returnCode) {
                                    this.returnCode_ = new ArrayList<>();
                                    mutable_returnCode = true;
                                }
                                this.returnCode_.add(value);
                            }
                        }
                        input.popLimit(oldLimit);
                    } else if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            } catch (InvalidProtocolBufferException e2) {
                throw e2.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // The immutable empty list from initFields is left alone; only a list this
                // constructor created is wrapped.
                if (mutable_returnCode) {
                    this.returnCode_ = Collections.unmodifiableList(this.returnCode_);
                }
                this.unknownFields = unknownFieldsBuilder.build();
                makeExtensionsImmutable();
            }
        }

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
            // Returns the internal unmodifiable list directly.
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
            // Writes each code with its own tag 8 in list order, after the size has been cached.
            getSerializedSize();
            for (int i = 0; i < this.returnCode_.size(); i++) {
                output.writeEnum(1, this.returnCode_.get(i).getNumber());
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * One tag byte plus one varint per code: three codes cost 3 + 3 = 6 bytes before the
         * unknown fields.
         */
        @Override
        public final int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            int dataSize = 0;
            for (int i = 0; i < this.returnCode_.size(); i++) {
                dataSize += CodedOutputStream.computeEnumSizeNoTag(this.returnCode_.get(i).getNumber());
            }
            int size2 = dataSize + 0 + (this.returnCode_.size() * 1) + getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static SubAckPayload parseFrom(com.google.protobuf.ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubAckPayload parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubAckPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubAckPayload parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubAckPayload parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SubAckPayload parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static SubAckPayload parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static SubAckPayload parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static SubAckPayload parseFrom(com.google.protobuf.CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SubAckPayload parseFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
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
        protected final Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return new Builder(parent);
        }

        /**
         * Bit 0 of bitField0_ means returnCode_ is an ArrayList owned by this builder. While it is
         * clear, the list is shared and is copied before any change.
         */
        public static final class Builder extends GeneratedMessage.Builder implements SubAckPayloadOrBuilder {
            private int bitField0_;
            private List<SubReturnCode> returnCode_ = Collections.emptyList();

                        /**
                         * Returns clone() under the library's AbstractMessageLite.Builder return
                         * type.
                         */
                        public final com.google.protobuf.AbstractMessageLite.Builder clone_2() {
                return clone();
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_descriptor;
            }

            @Override
            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_SubAckPayload_fieldAccessorTable.ensureFieldAccessorsInitialized(SubAckPayload.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = SubAckPayload.alwaysUseFieldBuilders;
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Swaps in the shared empty list and clears bit 0, leaving any list a built message
             * holds untouched.
             */
            @Override
            public final Builder clear() {
                super.clear();
                this.returnCode_ = Collections.emptyList();
                this.bitField0_ &= -2;
                return this;
            }

            @Override
            public final Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            @Override
            public final Descriptors.Descriptor getDescriptorForType() {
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

            /**
             * Freezes the owned list and clears bit 0 before sharing it, so a later change to this
             * builder copies the list and does not alter the returned message.
             */
            @Override
            public final SubAckPayload buildPartial() {
                SubAckPayload result = new SubAckPayload(this);
                if ((this.bitField0_ & 1) == 1) {
                    this.returnCode_ = Collections.unmodifiableList(this.returnCode_);
                    this.bitField0_ &= -2;
                }
                result.returnCode_ = this.returnCode_;
                onBuilt();
                return result;
            }

            @Override
            public final Builder mergeFrom(Message other) {
                if (other instanceof SubAckPayload) {
                    return mergeFrom((SubAckPayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

            /**
             * Uses finally instead of a catch-all block. After a successful parse parsedMessage
             * holds the full message, and after an InvalidProtocolBufferException it holds the
             * unfinished one. Either way it is merged exactly once. A runtime exception from the
             * parser leaves it null, so nothing is merged.
             */
            @Override
            public final Builder mergeFrom(com.google.protobuf.CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws IOException {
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

            /**
             * Skips the shared default instance. Otherwise it adopts the other list object when
             * this one is empty, or appends after making this list owned, and then merges the
             * unknown fields.
             */
            public final Builder mergeFrom(SubAckPayload other) {
                if (other != SubAckPayload.getDefaultInstance()) {
                    if (!other.returnCode_.isEmpty()) {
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
             * Copies the current list into an ArrayList the first time a change is needed, then
             * sets bit 0 so later changes reuse that copy.
             */
            private void ensureReturnCodeIsMutable() {
                if ((this.bitField0_ & 1) != 1) {
                    this.returnCode_ = new ArrayList<>(this.returnCode_);
                    this.bitField0_ |= 1;
                }
            }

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
             * Replaces one code; null is rejected before the list is copied, and a bad index
             * throws from ArrayList.set.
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

            /**
             * Appends one code after making the list owned; null is rejected first.
             */
            public final Builder addReturnCode(SubReturnCode value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureReturnCodeIsMutable();
                this.returnCode_.add(value);
                onChanged();
                return this;
            }

            /**
             * Appends every value in iteration order after making the list owned.
             */
            public final Builder addAllReturnCode(Iterable<? extends SubReturnCode> values) {
                ensureReturnCodeIsMutable();
                GeneratedMessage.Builder.addAll(values, this.returnCode_);
                onChanged();
                return this;
            }

            /**
             * Replaces the list with the shared empty list and clears bit 0.
             */
            public final Builder clearReturnCode() {
                this.returnCode_ = Collections.emptyList();
                this.bitField0_ &= -2;
                onChanged();
                return this;
            }
        }
    }

    /**
     * Five string fields, each held as a String or a ByteString: the topic name (field 1,
     * required) and the app key, app version, SDK version and package name (fields 2 to 5,
     * optional). Presence bits 1, 2, 4, 8 and 16 of bitField0_ belong to fields 1 to 5 in that
     * order.
     */
    public static final class SubscribeTopic extends GeneratedMessage implements SubscribeTopicOrBuilder {
        public static final Parser<SubscribeTopic> PARSER = new com.google.protobuf.AbstractParser<SubscribeTopic>() {
            @Override
            public final SubscribeTopic parsePartialFrom(com.google.protobuf.CodedInputStream codedInputStream, ExtensionRegistryLite extensionRegistryLite) throws InvalidProtocolBufferException {
                return new SubscribeTopic(codedInputStream, extensionRegistryLite);
            }
        };
        /**
         * All five fields are length-delimited, so their tags are (n << 3) | 2: 18 for field 2, 26
         * for 3, 34 for 4, 42 for 5 and 10 for field 1.
         */
        public static final int APP_KEY_FIELD_NUMBER = 2;
        public static final int APP_PKGNAME_FIELD_NUMBER = 5;
        public static final int APP_VERSION_FIELD_NUMBER = 3;
        public static final int SDK_VERSION_FIELD_NUMBER = 4;
        public static final int TOPIC_NAME_FIELD_NUMBER = 1;
        private static final SubscribeTopic defaultInstance = new SubscribeTopic(true);
        private static final long serialVersionUID = 0L;
        /**
         * Set inline, so both private constructors start with no cached result and no cached size.
         */
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        private Object appKey_;
        private Object appPkgname_;
        private Object appVersion_;
        private int bitField0_;
        private final UnknownFieldSet unknownFields;
        /**
         * String or ByteString, like the other four string fields; the getters convert between the
         * two forms on demand.
         */
        private Object topicName_;
        private Object sdkVersion_;

        static {
            defaultInstance.initFields();
        }

        private SubscribeTopic(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private SubscribeTopic(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static SubscribeTopic getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final SubscribeTopic getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor;
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_fieldAccessorTable.ensureFieldAccessorsInitialized(SubscribeTopic.class, Builder.class);
        }

        @Override
        public final Parser<SubscribeTopic> getParserForType() {
            return PARSER;
        }

        /**
         * Matches tags 10, 18, 26, 34 and 42, which are fields 1 to 5 each with wire type 2; for
         * field 5, (5 << 3) | 2 = 42. Each match sets the field's presence bit (1, 2, 4, 8 or 16)
         * and keeps the raw bytes. A field seen twice keeps the later bytes, and anything else
         * goes to the unknown fields.
         */
        private SubscribeTopic(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            initFields();
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    if (tag == 0) {
                        done = true;
                    } else if (tag == 10) {
                        this.bitField0_ |= 1;
                        this.topicName_ = input.readBytes();
                    } else if (tag == 18) {
                        this.bitField0_ |= 2;
                        this.appKey_ = input.readBytes();
                    } else if (tag == 26) {
                        this.bitField0_ |= 4;
                        this.appVersion_ = input.readBytes();
                    } else if (tag == 34) {
                        this.bitField0_ |= 8;
                        this.sdkVersion_ = input.readBytes();
                    } else if (tag == 42) {
                        this.bitField0_ |= 16;
                        this.appPkgname_ = input.readBytes();
                    } else if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            } catch (InvalidProtocolBufferException e2) {
                throw e2.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFieldsBuilder.build();
                makeExtensionsImmutable();
            }
        }

        public static SubscribeTopic parseFrom(com.google.protobuf.ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubscribeTopic parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubscribeTopic parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubscribeTopic parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubscribeTopic parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SubscribeTopic parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static SubscribeTopic parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static SubscribeTopic parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static SubscribeTopic parseFrom(com.google.protobuf.CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SubscribeTopic parseFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        /**
         * Starts a builder from the prototype; fields unset in the prototype stay unset.
         */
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
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            // The decoded String replaces the bytes only when bs.isValidUtf8() holds. Otherwise the bytes
            // are kept and decoded again on every call.
            if (bs.isValidUtf8()) {
                this.topicName_ = s;
            }
            return s;
        }

        /**
         * The first call on a String field stores the copyFromUtf8 result in its place, so sizing
         * and writing reuse the same bytes.
         */
        @Override
        public final com.google.protobuf.ByteString getTopicNameBytes() {
            Object ref = this.topicName_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                this.topicName_ = b;
                return b;
            }
            return (com.google.protobuf.ByteString) ref;
        }

        @Override
        public final boolean hasAppKey() {
            return (this.bitField0_ & 2) == 2;
        }
    /**
     * A field holds either a String or a ByteString. A ByteString is turned into a String with toStringUtf8(), and the
     * String is stored back only when isValidUtf8() returns true. Otherwise the conversion repeats on every
     * call.
     */
    public final java.lang.String getAppKey() {
      java.lang.Object ref = appKey_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          appKey_ = s;
        }
        return s;
      }
    }
    /**
     * Replaces a String field with its ByteString form, so later calls and writeTo reuse it. The field's
     * content is the same either way.
     */
    public final com.google.protobuf.ByteString getAppKeyBytes() {
      java.lang.Object ref = appKey_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b  = com.google.protobuf.ByteString.copyFromUtf8(
            (java.lang.String) ref);
        appKey_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * Bit 0x4 belongs to field 3, the app version.
     */
    public final boolean hasAppVersion() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * Returns the empty String from initFields while the version is absent. Callers that must tell
     * absent from empty check hasAppVersion first.
     */
    public final java.lang.String getAppVersion() {
      java.lang.Object ref = appVersion_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          appVersion_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a stored String once and keeps the bytes in its place; a stored ByteString is
     * returned as it is.
     */
    public final com.google.protobuf.ByteString getAppVersionBytes() {
      java.lang.Object ref = appVersion_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b  = com.google.protobuf.ByteString.copyFromUtf8(
            (java.lang.String) ref);
        appVersion_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * Bit 0x8 belongs to field 4, the SDK version.
     */
    public final boolean hasSdkVersion() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * Same lazy decoding as the other string getters; the decoded String replaces the bytes only
     * when they are valid UTF-8.
     */
    public final java.lang.String getSdkVersion() {
      java.lang.Object ref = sdkVersion_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          sdkVersion_ = s;
        }
        return s;
      }
    }
    /**
     * Converts a stored String to bytes once and keeps them for later calls.
     */
    public final com.google.protobuf.ByteString getSdkVersionBytes() {
      java.lang.Object ref = sdkVersion_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b  = com.google.protobuf.ByteString.copyFromUtf8(
            (java.lang.String) ref);
        sdkVersion_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }
    /**
     * Bit 0x10 belongs to field 5, the package name.
     */
    public final boolean hasAppPkgname() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * Returns the empty default while the field is absent; otherwise decodes the stored bytes,
     * caching the String only for valid UTF-8.
     */
    public final java.lang.String getAppPkgname() {
      java.lang.Object ref = appPkgname_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.ByteString bs = 
            (com.google.protobuf.ByteString) ref;
        java.lang.String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          appPkgname_ = s;
        }
        return s;
      }
    }
    /**
     * Converts a stored String to bytes once and keeps them for later calls.
     */
    public final com.google.protobuf.ByteString getAppPkgnameBytes() {
      java.lang.Object ref = appPkgname_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.ByteString b  = com.google.protobuf.ByteString.copyFromUtf8(
            (java.lang.String) ref);
        appPkgname_ = b;
        return b;
      } else {
        return (com.google.protobuf.ByteString) ref;
      }
    }

    /**
     * All five fields start as empty Strings, which the getters return while the matching presence
     * bit is clear.
     */
    private void initFields() {
      topicName_ = "";
      appKey_ = "";
      appVersion_ = "";
      sdkVersion_ = "";
      appPkgname_ = "";
    }
    /**
     * Only the topic name is required. Without it the first call caches 0 and returns false, which
     * makes build and PARSER.parseFrom throw.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      if (!hasTopicName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public final void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // This call fills memoizedSerializedSize before writing. Through the getXBytes calls it also
      // replaces each set string field with its ByteString form, so the writes below reuse those values.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getTopicNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getAppKeyBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getAppVersionBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getSdkVersionBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, getAppPkgnameBytes());
      }
      getUnknownFields().writeTo(output);
    }
    /**
     * Each present field costs a tag byte, a length varint and its UTF-8 bytes. A topic name
     * "news" and an app version "1.0" give (1 + 1 + 4) + (1 + 1 + 3) = 11 bytes before the unknown
     * fields.
     */
    public final int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(1, getTopicNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(2, getAppKeyBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, getAppVersionBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(4, getSdkVersionBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(5, getAppPkgnameBytes());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Delegates to the library's Java-serialization hook, which replaces the object with its
     * serialized protobuf form.
     */
    protected final Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }

    public final Builder newBuilderForType() {
      return newBuilder();
    }

    public final Builder toBuilder() {
      return newBuilder(this);
    }

    protected final Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
      return new Builder(parent);
    }

    /**
     * Fields are declared further down, after the methods. Each starts as an empty String with its
     * presence bit clear.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.Builder<Builder>
       implements com.vivo.push.core.proto.MqttPayload.SubscribeTopicOrBuilder {

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(GeneratedMessage.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }

      public static final Descriptors.Descriptor getDescriptor() {
        return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor;
      }

      private static Builder create() {
        return new Builder();
      }

      protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_fieldAccessorTable
            .ensureFieldAccessorsInitialized(SubscribeTopic.class, Builder.class);
      }

      private void maybeForceBuilderInitialization() {
        // no nested message fields, so the flag is only read
        boolean alwaysUse = SubscribeTopic.alwaysUseFieldBuilders;
      }

      /**
       * Each ~mask line clears exactly one presence bit, e.g. ~0x00000004 clears only the
       * app-version bit, and the value goes back to an empty String.
       */
      public final Builder clear() {
        super.clear();
        topicName_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        appKey_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        appVersion_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        sdkVersion_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        appPkgname_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        return this;
      }

      /**
       * Builds a partial message and merges it into a fresh builder.
       */
      public final Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public final Descriptors.Descriptor getDescriptorForType() {
        return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor;
      }

      public final SubscribeTopic getDefaultInstanceForType() {
        return SubscribeTopic.getDefaultInstance();
      }

      /**
       * Throws through newUninitializedMessageException when the topic name was never set.
       */
      public final SubscribeTopic build() {
        SubscribeTopic result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies each presence bit only when it is set, and hands over the stored String or
       * ByteString objects as they are; both forms are immutable, so they can be shared.
       */
      public final SubscribeTopic buildPartial() {
        SubscribeTopic result = new SubscribeTopic(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.topicName_ = topicName_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.appKey_ = appKey_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.appVersion_ = appVersion_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.sdkVersion_ = sdkVersion_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.appPkgname_ = appPkgname_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      public final Builder mergeFrom(Message other) {
        if (other instanceof SubscribeTopic) {
          return mergeFrom((SubscribeTopic) other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Copies each present field's stored form without decoding and reports every copied field
       * through onChanged. Fields unset in the other message keep this builder's values.
       */
      public final Builder mergeFrom(SubscribeTopic other) {
        if (other == SubscribeTopic.getDefaultInstance()) return this;
        if (other.hasTopicName()) {
          bitField0_ |= 0x00000001;
          topicName_ = other.topicName_;
          onChanged();
        }
        if (other.hasAppKey()) {
          bitField0_ |= 0x00000002;
          appKey_ = other.appKey_;
          onChanged();
        }
        if (other.hasAppVersion()) {
          bitField0_ |= 0x00000004;
          appVersion_ = other.appVersion_;
          onChanged();
        }
        if (other.hasSdkVersion()) {
          bitField0_ |= 0x00000008;
          sdkVersion_ = other.sdkVersion_;
          onChanged();
        }
        if (other.hasAppPkgname()) {
          bitField0_ |= 0x00000010;
          appPkgname_ = other.appPkgname_;
          onChanged();
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Mirrors the message rule: only the topic name must be present.
       */
      public final boolean isInitialized() {
        if (!hasTopicName()) {
          return false;
        }
        return true;
      }

      /**
       * Uses finally to merge whichever message is available. After success it is the full parse,
       * and after InvalidProtocolBufferException it is the unfinished message attached to the
       * exception.
       */
      public final Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        SubscribeTopic parsedMessage = null;
        try {
          parsedMessage = SubscribeTopic.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // keep whatever was read before the failure
          parsedMessage = (SubscribeTopic) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      /**
       * Bits 1, 2, 4, 8 and 16 track fields 1 to 5, as in the message.
       */
      private int bitField0_;

      // required string topicName = 1;
      private java.lang.Object topicName_ = "";
      public final boolean hasTopicName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Unlike the message getter, this always stores the converted String back without checking
       * isValidUtf8().
       */
      public final java.lang.String getTopicName() {
        java.lang.Object ref = topicName_;
        if (!(ref instanceof java.lang.String)) {
          java.lang.String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          topicName_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * Null is rejected; any other value, even an empty one, sets bit 1 and makes the builder
       * initialized.
       */
      public final Builder setTopicName(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        topicName_ = value;
        onChanged();
        return this;
      }
      public final com.google.protobuf.ByteString getTopicNameBytes() {
        java.lang.Object ref = topicName_;
        if (ref instanceof java.lang.String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          topicName_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      /**
       * Stores the ByteString as given, without converting it. Null is rejected as in the String setter.
       */
      public final Builder setTopicNameBytes(
          com.google.protobuf.ByteString value) {
        // Stores the bytes without checking them; they are decoded only if getTopicName is called
        // later.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        topicName_ = value;
        onChanged();
        return this;
      }

      // optional string appKey = 2;
      private java.lang.Object appKey_ = "";
      public final boolean hasAppKey() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public final java.lang.String getAppKey() {
        java.lang.Object ref = appKey_;
        if (!(ref instanceof java.lang.String)) {
          java.lang.String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          appKey_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * Null is rejected; an empty key still counts as present and is written as field 2 with
       * length 0.
       */
      public final Builder setAppKey(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        appKey_ = value;
        onChanged();
        return this;
      }
      public final com.google.protobuf.ByteString getAppKeyBytes() {
        java.lang.Object ref = appKey_;
        if (ref instanceof java.lang.String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          appKey_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      public final Builder setAppKeyBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        appKey_ = value;
        onChanged();
        return this;
      }

      // optional string appVersion = 3;
      private java.lang.Object appVersion_ = "";
      public final boolean hasAppVersion() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public final java.lang.String getAppVersion() {
        java.lang.Object ref = appVersion_;
        if (!(ref instanceof java.lang.String)) {
          java.lang.String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          appVersion_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * Null is rejected; sets bit 0x4 so the version is written as field 3.
       */
      public final Builder setAppVersion(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        appVersion_ = value;
        onChanged();
        return this;
      }
      public final com.google.protobuf.ByteString getAppVersionBytes() {
        java.lang.Object ref = appVersion_;
        if (ref instanceof java.lang.String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          appVersion_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      public final Builder setAppVersionBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        appVersion_ = value;
        onChanged();
        return this;
      }

      // optional string sdkVersion = 4;
      private java.lang.Object sdkVersion_ = "";
      public final boolean hasSdkVersion() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public final java.lang.String getSdkVersion() {
        java.lang.Object ref = sdkVersion_;
        if (!(ref instanceof java.lang.String)) {
          java.lang.String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          sdkVersion_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * Null is rejected; sets bit 0x8 so the value is written as field 4.
       */
      public final Builder setSdkVersion(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        sdkVersion_ = value;
        onChanged();
        return this;
      }
      public final com.google.protobuf.ByteString getSdkVersionBytes() {
        java.lang.Object ref = sdkVersion_;
        if (ref instanceof java.lang.String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          sdkVersion_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      public final Builder setSdkVersionBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        sdkVersion_ = value;
        onChanged();
        return this;
      }

      // optional string appPkgname = 5;
      private java.lang.Object appPkgname_ = "";
      public final boolean hasAppPkgname() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public final java.lang.String getAppPkgname() {
        java.lang.Object ref = appPkgname_;
        if (!(ref instanceof java.lang.String)) {
          java.lang.String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
          appPkgname_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * Null is rejected; sets bit 0x10 so the value is written as field 5.
       */
      public final Builder setAppPkgname(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        appPkgname_ = value;
        onChanged();
        return this;
      }
      public final com.google.protobuf.ByteString getAppPkgnameBytes() {
        java.lang.Object ref = appPkgname_;
        if (ref instanceof java.lang.String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          appPkgname_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      public final Builder setAppPkgnameBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        appPkgname_ = value;
        onChanged();
        return this;
      }

      /**
       * Clears bit 0x1 and restores the default instance's empty topic name, so the builder is
       * uninitialized again.
       */
      public final Builder clearTopicName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        topicName_ = SubscribeTopic.getDefaultInstance().getTopicName();
        onChanged();
        return this;
      }

      /**
       * Clears bit 0x2 and restores the default instance's empty app key.
       */
      public final Builder clearAppKey() {
        bitField0_ = (bitField0_ & ~0x00000002);
        appKey_ = SubscribeTopic.getDefaultInstance().getAppKey();
        onChanged();
        return this;
      }

      public final Builder clearAppVersion() {
        bitField0_ = (bitField0_ & ~0x00000004);
        appVersion_ = SubscribeTopic.getDefaultInstance().getAppVersion();
        onChanged();
        return this;
      }

      /**
       * Clears bit 0x8 and restores the default instance's empty SDK version.
       */
      public final Builder clearSdkVersion() {
        bitField0_ = (bitField0_ & ~0x00000008);
        sdkVersion_ = SubscribeTopic.getDefaultInstance().getSdkVersion();
        onChanged();
        return this;
      }

      public final Builder clearAppPkgname() {
        bitField0_ = (bitField0_ & ~0x00000010);
        appPkgname_ = SubscribeTopic.getDefaultInstance().getAppPkgname();
        onChanged();
        return this;
      }

    }
    }

    /**
     * Read access shared by SubscribePayload and its Builder; getTopicsOrBuilder can return either
     * a built topic or a live topic builder.
     */
    public interface SubscribePayloadOrBuilder extends MessageOrBuilder {
        SubscribeTopic getTopics(int i);

        int getTopicsCount();

        List<SubscribeTopic> getTopicsList();

        SubscribeTopicOrBuilder getTopicsOrBuilder(int i);

        List<? extends SubscribeTopicOrBuilder> getTopicsOrBuilderList();
    }

    /**
     * Message with repeated SubscribeTopic entries at field 1. It counts as initialized only when
     * every entry has a topic name, and an empty list is allowed.
     */
    public static final class SubscribePayload extends GeneratedMessage implements SubscribePayloadOrBuilder {
        public static final int TOPICS_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0;
        public static final Parser<SubscribePayload> PARSER = new AbstractParser<SubscribePayload>() {
            @Override
            public SubscribePayload parsePartialFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new SubscribePayload(input, extensionRegistry);
            }
        };
        /**
         * Created without parsing; the static block further down gives it an empty topic list.
         */
        private static final SubscribePayload defaultInstance = new SubscribePayload(true);
        private byte memoizedIsInitialized = (byte) -1;
        private int memoizedSerializedSize = -1;
        private final UnknownFieldSet unknownFields;
        /**
         * Unmodifiable once the message is built or parsed; the shared empty list while there are
         * no topics.
         */
        private List<SubscribeTopic> topics_;

        private SubscribePayload(boolean z) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static SubscribePayload getDefaultInstance() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_descriptor;
        }

        public static SubscribePayload parseFrom(com.google.protobuf.ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubscribePayload parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubscribePayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SubscribePayload parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SubscribePayload parseFrom(InputStream inputStream) throws IOException {
            return PARSER.parseFrom(inputStream);
        }

        public static SubscribePayload parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(inputStream, extensionRegistry);
        }

        public static SubscribePayload parseDelimitedFrom(InputStream inputStream) throws IOException {
            return PARSER.parseDelimitedFrom(inputStream);
        }

        public static SubscribePayload parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(inputStream, extensionRegistry);
        }

        public static SubscribePayload parseFrom(com.google.protobuf.CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static SubscribePayload parseFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(SubscribePayload subscribePayload) {
            return newBuilder().mergeFrom(subscribePayload);
        }

        public final SubscribePayload getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_fieldAccessorTable.ensureFieldAccessorsInitialized(SubscribePayload.class, Builder.class);
        }

        private SubscribePayload(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        public final Parser<SubscribePayload> getParserForType() {
            return PARSER;
        }

        /**
         * Each tag 10 holds one length-delimited SubscribeTopic, read with readMessage and
         * SubscribeTopic.PARSER and appended in stream order. Nested entries are parsed partially,
         * so a topic without a name is accepted here and only fails this payload's isInitialized.
         */
        private SubscribePayload(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            boolean done = false;
            int mutableBits = 0;
            initFields();
            UnknownFieldSet.Builder unknownFieldsBuilder = UnknownFieldSet.newBuilder();
            while (!done) {
                try {
                    try {
                        int tag = input.readTag();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 10) {
                            // field 1 (topics), length-delimited
                            if ((mutableBits & 1) != 1) {
                                this.topics_ = new ArrayList<>();
                                mutableBits |= 1;
                            }
                            this.topics_.add(input.readMessage(SubscribeTopic.PARSER, extensionRegistry));
                        } else if (!parseUnknownField(input, unknownFieldsBuilder, extensionRegistry, tag)) {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e2) {
                        throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                    }
                } catch (Throwable th) {
                    // Freezes the topics read so far even on failure, so the unfinished message
                    // attached to the exception is read-only.
                    if ((mutableBits & 1) == 1) {
                        this.topics_ = Collections.unmodifiableList(this.topics_);
                    }
                    this.unknownFields = unknownFieldsBuilder.build();
                    makeExtensionsImmutable();
                    throw th;
                }
            }
            if ((mutableBits & 1) == 1) {
                this.topics_ = Collections.unmodifiableList(this.topics_);
            }
            this.unknownFields = unknownFieldsBuilder.build();
            makeExtensionsImmutable();
        }

        /**
         * Returns the internal unmodifiable list directly.
         */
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
            this.topics_ = Collections.emptyList();
        }

        /**
         * Caches the result: no topics means initialized, and the first topic without a name
         * stores 0 and returns false.
         */
        public final boolean isInitialized() {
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

        /**
         * Sizing first caches each topic's size, which writeMessage then uses as the length prefix
         * before writing the topic's bytes.
         */
        public final void writeTo(CodedOutputStream codedOutputStream) throws IOException {
            getSerializedSize();
            for (int i = 0; i < this.topics_.size(); i++) {
                codedOutputStream.writeMessage(1, this.topics_.get(i));
            }
            getUnknownFields().writeTo(codedOutputStream);
        }

        /**
         * computeMessageSize adds one tag byte and the length varint to each topic's size. A topic
         * of 11 bytes therefore costs 1 + 1 + 11 = 13.
         */
        public final int getSerializedSize() {
            int i = this.memoizedSerializedSize;
            if (i != -1) {
                return i;
            }
            int i2 = 0;
            for (int i3 = 0; i3 < this.topics_.size(); i3++) {
                i2 += CodedOutputStream.computeMessageSize(1, this.topics_.get(i3));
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

        protected final Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return new Builder(parent);
        }

        static {
            defaultInstance.initFields();
        }

        /**
         * Holds the topics either as a plain list in topics_ or in the RepeatedFieldBuilder
         * topicsBuilder_, never both. Bit 0 of bitField0_ marks topics_ as an ArrayList owned by
         * this builder and only matters in list form.
         */
        public static final class Builder extends GeneratedMessage.Builder<Builder> implements SubscribePayloadOrBuilder {
            private int bitField0_;
            private RepeatedFieldBuilder<SubscribeTopic, SubscribeTopic.Builder, SubscribeTopicOrBuilder> topicsBuilder_;
            private List<SubscribeTopic> topics_ = Collections.emptyList();

            public final com.google.protobuf.AbstractMessageLite.Builder clone_2() {
                return clone();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_descriptor;
            }

            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_fieldAccessorTable.ensureFieldAccessorsInitialized(SubscribePayload.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * Switches to field-builder form at once only when the library's
             * alwaysUseFieldBuilders flag is set.
             */
            private void maybeForceBuilderInitialization() {
                if (SubscribePayload.alwaysUseFieldBuilders) {
                    getTopicsFieldBuilder();
                }
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * In list form, drops the list and clears bit 0; in field-builder form, empties the
             * field builder and keeps it.
             */
            public final Builder clear() {
                super.clear();
                if (this.topicsBuilder_ == null) {
                    this.topics_ = Collections.emptyList();
                    this.bitField0_ &= -2;
                } else {
                    this.topicsBuilder_.clear();
                }
                return this;
            }

            public final Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public final Descriptors.Descriptor getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribePayload_descriptor;
            }

            public final SubscribePayload getDefaultInstanceForType() {
                return SubscribePayload.getDefaultInstance();
            }

            /**
             * Throws when any topic lacks a topic name, because the built message checks every
             * entry.
             */
            public final SubscribePayload build() {
                SubscribePayload buildPartial = buildPartial();
                if (buildPartial.isInitialized()) {
                    return buildPartial;
                }
                throw newUninitializedMessageException(buildPartial);
            }

            /**
             * In list form, freezes the owned list and clears bit 0 before sharing it with the
             * message; in field-builder form, the field builder produces the list.
             */
            public final SubscribePayload buildPartial() {
                SubscribePayload subscribePayload = new SubscribePayload(this);
                if (this.topicsBuilder_ == null) {
                    if ((this.bitField0_ & 1) == 1) {
                        this.topics_ = Collections.unmodifiableList(this.topics_);
                        this.bitField0_ &= -2;
                    }
                    subscribePayload.topics_ = this.topics_;
                } else {
                    subscribePayload.topics_ = this.topicsBuilder_.build();
                }
                onBuilt();
                return subscribePayload;
            }

            public final Builder mergeFrom(Message other) {
                if (other instanceof SubscribePayload) {
                    return mergeFrom((SubscribePayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

            /**
             * Adopts the other message's list when this builder has no topics, otherwise appends.
             * A field builder with no entries is disposed first so the adopted list can be used
             * directly, unless the alwaysUseFieldBuilders flag creates a field builder again.
             */
            public final Builder mergeFrom(SubscribePayload subscribePayload) {
                if (subscribePayload == SubscribePayload.getDefaultInstance()) {
                    return this;
                }
                if (this.topicsBuilder_ == null) {
                    if (!subscribePayload.topics_.isEmpty()) {
                        if (this.topics_.isEmpty()) {
                            this.topics_ = subscribePayload.topics_;
                            this.bitField0_ &= -2;
                        } else {
                            ensureTopicsIsMutable();
                            this.topics_.addAll(subscribePayload.topics_);
                        }
                        onChanged();
                    }
                } else if (!subscribePayload.topics_.isEmpty()) {
                    if (this.topicsBuilder_.isEmpty()) {
                        this.topicsBuilder_.dispose();
                        this.topicsBuilder_ = null;
                        this.topics_ = subscribePayload.topics_;
                        this.bitField0_ &= -2;
                        this.topicsBuilder_ = SubscribePayload.alwaysUseFieldBuilders ? getTopicsFieldBuilder() : null;
                    } else {
                        this.topicsBuilder_.addAllMessages(subscribePayload.topics_);
                    }
                }
                mergeUnknownFields(subscribePayload.getUnknownFields());
                return this;
            }

            /**
             * Checks every topic in whichever form is active, and stops at the first one without a
             * topic name.
             */
            public final boolean isInitialized() {
                for (int i = 0; i < getTopicsCount(); i++) {
                    if (!getTopics(i).isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * On success the parsed message is merged inside the try and subscribePayload stays
             * null, so the finally block does not merge a second time. On
             * InvalidProtocolBufferException only the unfinished message is merged.
             */
            public final Builder mergeFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                SubscribePayload subscribePayload = null;
                try {
                    SubscribePayload parsePartialFrom = SubscribePayload.PARSER.parsePartialFrom(input, extensionRegistry);
                    if (parsePartialFrom != null) {
                        mergeFrom(parsePartialFrom);
                    }
                    return this;
                } catch (InvalidProtocolBufferException e) {
                    subscribePayload = (SubscribePayload) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    // keep whatever was parsed before the failure
                    if (subscribePayload != null) {
                        mergeFrom(subscribePayload);
                    }
                }
            }

            /**
             * Used only in list form: copies a shared list once and sets bit 0.
             */
            private void ensureTopicsIsMutable() {
                if ((this.bitField0_ & 1) != 1) {
                    this.topics_ = new ArrayList<>(this.topics_);
                    this.bitField0_ |= 1;
                }
            }

            /**
             * In list form returns a read-only view of topics_; in field-builder form the field
             * builder supplies its message list.
             */
            public final List<SubscribeTopic> getTopicsList() {
                if (this.topicsBuilder_ == null) {
                    return Collections.unmodifiableList(this.topics_);
                }
                return this.topicsBuilder_.getMessageList();
            }

            public final int getTopicsCount() {
                if (this.topicsBuilder_ == null) {
                    return this.topics_.size();
                }
                return this.topicsBuilder_.getCount();
            }

            public final SubscribeTopic getTopics(int i) {
                if (this.topicsBuilder_ == null) {
                    return this.topics_.get(i);
                }
                return this.topicsBuilder_.getMessage(i);
            }

            /**
             * In list form a null value throws here; in field-builder form the value is passed
             * straight to the field builder.
             */
            public final Builder setTopics(int i, SubscribeTopic subscribeTopic) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.setMessage(i, subscribeTopic);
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
             * Builds the given topic builder first, so a missing topic name throws before the list
             * is touched.
             */
            public final Builder setTopics(int i, SubscribeTopic.Builder builder) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.set(i, builder.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.setMessage(i, builder.build());
                }
                return this;
            }

            /**
             * Appends the message as given; whether its topic name is set is checked only by this
             * payload's isInitialized.
             */
            public final Builder addTopics(SubscribeTopic subscribeTopic) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.addMessage(subscribeTopic);
                } else if (subscribeTopic == null) {
                    throw new NullPointerException();
                } else {
                    ensureTopicsIsMutable();
                    this.topics_.add(subscribeTopic);
                    onChanged();
                }
                return this;
            }

            /**
             * Inserts before the element now at index; an index equal to the count appends.
             */
            public final Builder addTopics(int i, SubscribeTopic subscribeTopic) {
                if (this.topicsBuilder_ != null) {
                    this.topicsBuilder_.addMessage(i, subscribeTopic);
                } else if (subscribeTopic == null) {
                    throw new NullPointerException();
                } else {
                    ensureTopicsIsMutable();
                    this.topics_.add(i, subscribeTopic);
                    onChanged();
                }
                return this;
            }

            /**
             * Builds the given builder first, so an incomplete topic throws instead of being
             * added.
             */
            public final Builder addTopics(SubscribeTopic.Builder builder) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.add(builder.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.addMessage(builder.build());
                }
                return this;
            }

            public final Builder addTopics(int i, SubscribeTopic.Builder builder) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.add(i, builder.build());
                    onChanged();
                } else {
                    this.topicsBuilder_.addMessage(i, builder.build());
                }
                return this;
            }

            /**
             * Appends every value in iteration order, in whichever form is active.
             */
            public final Builder addAllTopics(Iterable<? extends SubscribeTopic> iterable) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    GeneratedMessage.Builder.addAll(iterable, this.topics_);
                    onChanged();
                } else {
                    this.topicsBuilder_.addAllMessages(iterable);
                }
                return this;
            }

            /**
             * In list form, swaps in the shared empty list and clears bit 0; in field-builder
             * form, empties the field builder.
             */
            public final Builder clearTopics() {
                if (this.topicsBuilder_ == null) {
                    this.topics_ = Collections.emptyList();
                    this.bitField0_ &= -2;
                    onChanged();
                } else {
                    this.topicsBuilder_.clear();
                }
                return this;
            }

            /**
             * Removes the topic at index; later entries move down by one.
             */
            public final Builder removeTopics(int i) {
                if (this.topicsBuilder_ == null) {
                    ensureTopicsIsMutable();
                    this.topics_.remove(i);
                    onChanged();
                } else {
                    this.topicsBuilder_.remove(i);
                }
                return this;
            }

            /**
             * Forces field-builder form and returns the nested builder for the topic at index; its
             * later changes appear in this payload's next build.
             */
            public final SubscribeTopic.Builder getTopicsBuilder(int i) {
                return getTopicsFieldBuilder().getBuilder(i);
            }

            /**
             * Reads in whichever form is active without forcing a switch.
             */
            public final SubscribeTopicOrBuilder getTopicsOrBuilder(int i) {
                if (this.topicsBuilder_ == null) {
                    return this.topics_.get(i);
                }
                return this.topicsBuilder_.getMessageOrBuilder(i);
            }

            public final List<? extends SubscribeTopicOrBuilder> getTopicsOrBuilderList() {
                if (this.topicsBuilder_ != null) {
                    return this.topicsBuilder_.getMessageOrBuilderList();
                }
                return Collections.unmodifiableList(this.topics_);
            }

            /**
             * Forces field-builder form and appends a new topic builder from the default instance.
             * The topic name is unset until the caller sets it.
             */
            public final SubscribeTopic.Builder addTopicsBuilder() {
                return getTopicsFieldBuilder().addBuilder(SubscribeTopic.getDefaultInstance());
            }

            public final SubscribeTopic.Builder addTopicsBuilder(int i) {
                return getTopicsFieldBuilder().addBuilder(i, SubscribeTopic.getDefaultInstance());
            }

            public final List<SubscribeTopic.Builder> getTopicsBuilderList() {
                return getTopicsFieldBuilder().getBuilderList();
            }

            /**
             * Created once from the current list. The second argument says whether topics_ is this
             * builder's own list, so a shared list is copied before changes, and
             * getParentForChildren links nested builders back to this one. Setting topics_ to null
             * marks field-builder form.
             */
            private RepeatedFieldBuilder<SubscribeTopic, SubscribeTopic.Builder, SubscribeTopicOrBuilder> getTopicsFieldBuilder() {
                if (this.topicsBuilder_ == null) {
                    this.topicsBuilder_ = new RepeatedFieldBuilder<>(this.topics_, (this.bitField0_ & 1) == 1, getParentForChildren(), isClean());
                    this.topics_ = null;
                }
                return this.topicsBuilder_;
            }
        }
    }

    /**
     * Read access shared by ConnAckPayload and its Builder.
     */
    public interface ConnAckPayloadOrBuilder extends MessageOrBuilder {
        long getKeepAliveTime();

        String getSignature();

        com.google.protobuf.ByteString getSignatureBytes();

        boolean hasKeepAliveTime();

        boolean hasSignature();
    }

    /**
     * Read access shared by ConnectPayload and its Builder; each String getter has a ByteString
     * twin that gives the raw UTF-8 form.
     */
    public interface ConnectPayloadOrBuilder extends MessageOrBuilder {
        String getClientId();

        com.google.protobuf.ByteString getClientIdBytes();

        NetType getNetType();

        String getPassword();

        com.google.protobuf.ByteString getPasswordBytes();

        String getSdkVersion();

        com.google.protobuf.ByteString getSdkVersionBytes();

        String getUserName();

        com.google.protobuf.ByteString getUserNameBytes();

        boolean hasClientId();

        boolean hasNetType();

        boolean hasPassword();

        boolean hasSdkVersion();

        boolean hasUserName();
    }

    /**
     * Two required fields: the keep-alive time (field 1, an unsigned 64-bit varint, bit 1) and the
     * signature (field 2, a string, bit 2). Both must be present for isInitialized to return true.
     */
    public static final class ConnAckPayload extends GeneratedMessage implements ConnAckPayloadOrBuilder {
        public static final Parser<ConnAckPayload> PARSER = new AbstractParser<ConnAckPayload>() {
            @Override
            public ConnAckPayload parsePartialFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ConnAckPayload(input, extensionRegistry);
            }
        };
        private static final ConnAckPayload defaultInstance = new ConnAckPayload(true);
        private static final long serialVersionUID = 0;
        private int bitField0_;
        /**
         * Field 1 as a varint gives tag 8, and field 2 as a length-delimited string gives tag 18.
         */
        public static final int KEEP_ALIVE_TIME_FIELD_NUMBER = 1;
        private long keepAliveTime_;
        public static final int SIGNATURE_FIELD_NUMBER = 2;
        /**
         * Holds either a String or a ByteString. Both getters accept either form and may swap the stored
         * form.
         */
        private Object signature_;
        /**
         * -1 not computed, 0 a required field missing, 1 both fields present.
         */
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        private final UnknownFieldSet unknownFields;

        static {
            defaultInstance.initFields();
        }

        private ConnAckPayload(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private ConnAckPayload(boolean noInit) {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static ConnAckPayload getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final ConnAckPayload getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Reads until tag 0 or until parseUnknownField stops at a group end. Tag 8 sets bit 1 with
         * the keep-alive value; tag 18 sets bit 2 and keeps the signature as raw bytes. A repeated
         * tag keeps the later value. The finally block freezes the unknown fields on both success
         * and failure.
         */
        private ConnAckPayload(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    // Tag 0 marks the end of the input.
                    if (tag == 0) {
                        done = true;
                    } else if (tag == 8) {
                        this.bitField0_ |= 1;
                        // Java has no unsigned long, so a wire value above Long.MAX_VALUE is held
                        // as a negative long. writeUInt64 writes the same 64 bits back, so a
                        // parse-and-write round trip keeps the value.
                        this.keepAliveTime_ = input.readUInt64();
                    } else if (tag == 18) {
                        this.bitField0_ |= 2;
                        this.signature_ = input.readBytes();
                    } else if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_descriptor;
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_fieldAccessorTable.ensureFieldAccessorsInitialized(ConnAckPayload.class, Builder.class);
        }

        @Override
        public final Parser<ConnAckPayload> getParserForType() {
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
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString) ref;
            String s = bs.toStringUtf8();
            // The converted String is stored back only when bs.isValidUtf8() is true; otherwise every call
            // converts again.
            if (bs.isValidUtf8()) {
                this.signature_ = s;
            }
            return s;
        }

        @Override
        public final com.google.protobuf.ByteString getSignatureBytes() {
            Object ref = this.signature_;
            if (!(ref instanceof String)) {
                return (com.google.protobuf.ByteString) ref;
            }
            // Replaces the cached String with the ByteString form, so later writes reuse it without
            // converting again.
            com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
            this.signature_ = b;
            return b;
        }

        /**
         * Zero and an empty String are the values the getters return while the matching bit is
         * clear.
         */
        private void initFields() {
            this.keepAliveTime_ = 0;
            this.signature_ = "";
        }

        /**
         * Both bits must be set. A message with a keep-alive time but no signature caches 0 and
         * returns false, so build and PARSER.parseFrom throw.
         */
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
            // Sizing first caches the size and turns a String signature into bytes, so the write
            // below reuses those bytes.
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeUInt64(1, this.keepAliveTime_);
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeBytes(2, getSignatureBytes());
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * A keep-alive of 300 takes a 2-byte varint, since 300 needs 9 bits, plus 1 tag byte,
         * giving 3. A signature "abc" costs 1 + 1 + 3 = 5. The total is 8 bytes before the unknown
         * fields.
         */
        @Override
        public final int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size = 0 + CodedOutputStream.computeUInt64Size(1, this.keepAliveTime_);
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeBytesSize(2, getSignatureBytes());
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Like every parseFrom overload, this throws when either required field is missing,
         * because PARSER checks isInitialized after parsing.
         */
        public static ConnAckPayload parseFrom(com.google.protobuf.ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConnAckPayload parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConnAckPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConnAckPayload parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConnAckPayload parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ConnAckPayload parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static ConnAckPayload parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ConnAckPayload parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ConnAckPayload parseFrom(com.google.protobuf.CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ConnAckPayload parseFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        @Override
        public final Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(ConnAckPayload prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        public final Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected final Builder newBuilderForType(com.google.protobuf.GeneratedMessage.BuilderParent parent) {
            return new Builder(parent);
        }

        /**
         * Mutable counterpart. It uses the same presence-bit layout as the message, and its
         * signature_ also holds either a String or a ByteString.
         */
        public static final class Builder extends GeneratedMessage.Builder implements ConnAckPayloadOrBuilder {
            private int bitField0_;
            private long keepAliveTime_;
            private Object signature_ = "";

                        /**
                         * Returns clone() under the library's AbstractMessageLite.Builder return
                         * type.
                         */
                        public final com.google.protobuf.AbstractMessageLite.Builder clone_2() {
                return clone();
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_descriptor;
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_fieldAccessorTable.ensureFieldAccessorsInitialized(ConnAckPayload.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                // Scalar fields only, so no nested field builders are created.
                boolean useFieldBuilders = ConnAckPayload.alwaysUseFieldBuilders;
            }

            /**
             * ~1 clears the keep-alive bit and ~2 the signature bit; both values go back to their
             * defaults.
             */
            @Override
            public final Builder clear() {
                super.clear();
                this.keepAliveTime_ = 0;
                this.bitField0_ &= ~1;
                this.signature_ = "";
                this.bitField0_ &= ~2;
                return this;
            }

            @Override
            public final Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            @Override
            public final Descriptors.Descriptor getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnAckPayload_descriptor;
            }

            @Override
            public final ConnAckPayload getDefaultInstanceForType() {
                return ConnAckPayload.getDefaultInstance();
            }

            /**
             * Throws through newUninitializedMessageException unless both the keep-alive time and
             * the signature were set.
             */
            @Override
            public final ConnAckPayload build() {
                ConnAckPayload result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies each presence bit only when set. Values are copied either way: while a bit is
             * clear, the value is the default restored by clear or by the matching clear method.
             */
            @Override
            public final ConnAckPayload buildPartial() {
                ConnAckPayload result = new ConnAckPayload(this);
                int fromBitField0_ = this.bitField0_;
                int toBitField0_ = 0;
                if ((fromBitField0_ & 1) == 1) {
                    toBitField0_ |= 1;
                }
                result.keepAliveTime_ = this.keepAliveTime_;
                if ((fromBitField0_ & 2) == 2) {
                    toBitField0_ |= 2;
                }
                result.signature_ = this.signature_;
                result.bitField0_ = toBitField0_;
                onBuilt();
                return result;
            }

            @Override
            public final Builder mergeFrom(Message other) {
                if (other instanceof ConnAckPayload) {
                    return mergeFrom((ConnAckPayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

            /**
             * Skips the shared default instance. A present keep-alive time is copied through
             * setKeepAliveTime, which sets the bit and reports the change.
             */
            public final Builder mergeFrom(ConnAckPayload other) {
                if (other == ConnAckPayload.getDefaultInstance()) {
                    return this;
                }
                if (other.hasKeepAliveTime()) {
                    setKeepAliveTime(other.getKeepAliveTime());
                }
                if (other.hasSignature()) {
                    // Copies the raw stored form, String or ByteString, without converting it.
                    this.bitField0_ |= 2;
                    this.signature_ = other.signature_;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Same rule as the message: both fields are required.
             */
            @Override
            public final boolean isInitialized() {
                if (!hasKeepAliveTime()) {
                    return false;
                }
                if (!hasSignature()) {
                    return false;
                }
                return true;
            }

            /**
             * Uses finally to merge once, whether the parse succeeded or failed with an unfinished
             * message attached to the exception.
             */
            @Override
            public final Builder mergeFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ConnAckPayload parsedMessage = null;
                try {
                    parsedMessage = ConnAckPayload.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ConnAckPayload) e.getUnfinishedMessage();
                    throw e;
                } finally {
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

            /**
             * Sets presence even for 0, so an explicit zero counts as present for isInitialized
             * and is written out.
             */
            public final Builder setKeepAliveTime(long value) {
                this.bitField0_ |= 1;
                this.keepAliveTime_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears the bit and resets the value to 0, so the builder is uninitialized again
             * until the field is set.
             */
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

            /**
             * Stores the decoded String even when the bytes are not valid UTF-8, so later calls
             * return it without decoding again.
             */
            @Override
            public final String getSignature() {
                Object ref = this.signature_;
                if (!(ref instanceof String)) {
                    String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
                    this.signature_ = s;
                    return s;
                }
                return (String) ref;
            }

            /**
             * Null is rejected; an empty signature still counts as present.
             */
            public final Builder setSignature(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.signature_ = value;
                onChanged();
                return this;
            }

            @Override
            public final com.google.protobuf.ByteString getSignatureBytes() {
                Object ref = this.signature_;
                if (!(ref instanceof String)) {
                    return (com.google.protobuf.ByteString) ref;
                }
                // Encodes a stored String once and keeps the bytes in its place for later sizing
                // and writing.
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String) ref);
                this.signature_ = b;
                return b;
            }

            /**
             * Stores the bytes as given; they are decoded only if getSignature is called.
             */
            public final Builder setSignatureBytes(com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 2;
                this.signature_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears bit 2 and restores the default instance's empty signature.
             */
            public final Builder clearSignature() {
                this.bitField0_ &= ~2;
                this.signature_ = ConnAckPayload.getDefaultInstance().getSignature();
                onChanged();
                return this;
            }
        }
    }

    /**
     * Three required strings (client id, user name and password at fields 1 to 3), an optional
     * NetType at field 4 and an optional SDK version string at field 5. Presence bits 1, 2, 4, 8
     * and 16 follow the field numbers in that order.
     */
    public static final class ConnectPayload extends GeneratedMessage implements ConnectPayloadOrBuilder {
        public static final Parser<ConnectPayload> PARSER = new AbstractParser<ConnectPayload>() {
            @Override
            public ConnectPayload parsePartialFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ConnectPayload(input, extensionRegistry);
            }
        };
        private static final ConnectPayload defaultInstance = new ConnectPayload(true);
        private static final long serialVersionUID = 0;
        private int bitField0_;
        public static final int CLIENT_ID_FIELD_NUMBER = 1;
        private Object clientId_;
        public static final int NET_TYPE_FIELD_NUMBER = 4;
        private NetType netType_;
        public static final int PASSWORD_FIELD_NUMBER = 3;
        private Object password_;
        public static final int SDK_VERSION_FIELD_NUMBER = 5;
        private Object sdkVersion_;
        public static final int USER_NAME_FIELD_NUMBER = 2;
        private Object userName_;
        /**
         * -1 not computed, 0 a required string missing, 1 all three present.
         */
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        private final UnknownFieldSet unknownFields;

        static {
            defaultInstance.initFields();
        }

        private ConnectPayload(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private ConnectPayload(boolean noInit) {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static ConnectPayload getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public final ConnectPayload getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Tags 10, 18, 26 and 42 are the four string fields, kept as raw bytes. Tag 32 is field 4
         * as a varint: (4 << 3) | 0 = 32. A raw 1 becomes NET_WIFI and sets bit 8, while a number
         * with no constant leaves hasNetType false. The finally block freezes the unknown fields
         * on both success and failure.
         */
        private ConnectPayload(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            try {
                while (!done) {
                    int tag = input.readTag();
                    // Tag 0 marks the end of the input.
                    if (tag == 0) {
                        done = true;
                    } else if (tag == 10) {
                        this.bitField0_ |= 1;
                        this.clientId_ = input.readBytes();
                    } else if (tag == 18) {
                        this.bitField0_ |= 2;
                        this.userName_ = input.readBytes();
                    } else if (tag == 26) {
                        this.bitField0_ |= 4;
                        this.password_ = input.readBytes();
                    } else if (tag == 32) {
                        int rawValue = input.readEnum();
                        NetType value = NetType.valueOf(rawValue);
                        if (value == null) {
                            // Unknown enum values are kept as unknown varint fields.
                            unknownFields.mergeVarintField(4, rawValue);
                        } else {
                            this.bitField0_ |= 8;
                            this.netType_ = value;
                        }
                    } else if (tag == 42) {
                        this.bitField0_ |= 16;
                        this.sdkVersion_ = input.readBytes();
                    } else if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                        done = true;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e2) {
                throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor;
        }

        /**
         * Like every parseFrom overload, this throws when the client id, user name or password is
         * missing, because PARSER checks isInitialized.
         */
        public static ConnectPayload parseFrom(com.google.protobuf.ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConnectPayload parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConnectPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConnectPayload parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConnectPayload parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ConnectPayload parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static ConnectPayload parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ConnectPayload parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ConnectPayload parseFrom(com.google.protobuf.CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static ConnectPayload parseFrom(com.google.protobuf.CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public static Builder newBuilder(ConnectPayload prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        @Override
        protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ConnectPayload.class, Builder.class);
        }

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
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                // The decoded string replaces the stored bytes only when bs.isValidUtf8() returns true.
                // Otherwise the bytes are kept and every call decodes them again.
                if (bs.isValidUtf8()) {
                    clientId_ = s;
                }
                return s;
            }
        }

        /**
         * Encodes a stored String once and keeps the bytes, so sizing and writing reuse them.
         */
        @Override
        public final com.google.protobuf.ByteString
        getClientIdBytes() {
            Object ref = clientId_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                clientId_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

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
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                // Same caching rule as getClientId: the decoded string is kept only when bs.isValidUtf8()
                // returns true.
                if (bs.isValidUtf8()) {
                    userName_ = s;
                }
                return s;
            }
        }

        @Override
        public final com.google.protobuf.ByteString
        getUserNameBytes() {
            Object ref = userName_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                userName_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        @Override
        public final boolean hasPassword() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * Same lazy decoding as getClientId; the decoded String replaces the stored bytes only
         * when they are valid UTF-8.
         */
        @Override
        public final String getPassword() {
            Object ref = password_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    password_ = s;
                }
                return s;
            }
        }

        /**
         * Converts a stored String to bytes once and keeps them for later calls.
         */
        @Override
        public final com.google.protobuf.ByteString
        getPasswordBytes() {
            Object ref = password_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                password_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        @Override
        public final boolean hasNetType() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        /**
         * NET_UNKNOWN when the field is absent or held an unrecognised number; hasNetType tells
         * whether a known value was set.
         */
        @Override
        public final NetType getNetType() {
            return netType_;
        }

        @Override
        public final boolean hasSdkVersion() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        /**
         * Returns the empty default while the field is absent; otherwise decodes the stored bytes
         * and caches the String only for valid UTF-8.
         */
        @Override
        public final String getSdkVersion() {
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

        /**
         * Converts a stored String to bytes once and keeps them for later calls.
         */
        @Override
        public final com.google.protobuf.ByteString
        getSdkVersionBytes() {
            Object ref = sdkVersion_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                sdkVersion_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * Defaults returned while a presence bit is clear: empty Strings and NET_UNKNOWN.
         */
        private void initFields() {
            clientId_ = "";
            userName_ = "";
            password_ = "";
            netType_ = NetType.NET_UNKNOWN;
            sdkVersion_ = "";
        }

        /**
         * Checks the three required strings in field order. The first one missing caches 0 and
         * returns false; netType and sdkVersion never affect the result.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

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
            // Sizing first caches the size and converts String fields to bytes. The fields are
            // then written in field-number order, followed by the unknown fields.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getClientIdBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, getUserNameBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(3, getPasswordBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeEnum(4, netType_.getNumber());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeBytes(5, getSdkVersionBytes());
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * Example: client id "c1", user name "u" and password "p" cost 4, 3 and 3 bytes, and
         * NET_WIFI adds a 1-byte tag and a 1-byte varint, so 12 bytes before any SDK version and
         * the unknown fields.
         */
        @Override
        public final int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeBytesSize(1, getClientIdBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeBytesSize(2, getUserNameBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeBytesSize(3, getPasswordBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeEnumSize(4, netType_.getNumber());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                        .computeBytesSize(5, getSdkVersionBytes());
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        @Override
        protected final Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        @Override
        public final Parser<ConnectPayload> getParserForType() {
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

        /**
         * Gives the library a builder linked to a parent, so nested changes are reported upward.
         */
        @Override
        protected final Builder newBuilderForType(
                GeneratedMessage.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Fields are declared after the methods. The strings start empty, netType starts at
         * NET_UNKNOWN, and every presence bit starts clear.
         */
        public static final class Builder extends
                GeneratedMessage.Builder
                implements ConnectPayloadOrBuilder {

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor;
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            protected final GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ConnectPayload.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                // No nested message fields, so there are no field builders to create.
                if (ConnectPayload.alwaysUseFieldBuilders) {
                }
            }

            /**
             * Each ~mask line clears one presence bit, and the matching value goes back to its
             * default.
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

            @Override
            public final Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            @Override
            public final Descriptors.Descriptor getDescriptorForType() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor;
            }

            @Override
            public final ConnectPayload getDefaultInstanceForType() {
                return ConnectPayload.getDefaultInstance();
            }

            /**
             * Throws through newUninitializedMessageException unless the client id, user name and
             * password were all set.
             */
            @Override
            public final ConnectPayload build() {
                ConnectPayload result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies each presence bit only when set, and hands over the stored values as they
             * are; String, ByteString and enum values are immutable, so they can be shared.
             */
            @Override
            public final ConnectPayload buildPartial() {
                ConnectPayload result = new ConnectPayload(this);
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
            public final Builder mergeFrom(Message other) {
                if (other instanceof ConnectPayload) {
                    return mergeFrom((ConnectPayload) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Strings are copied in their stored form without decoding. The enum goes through
             * setNetType, which sets bit 8 and reports the change. Fields unset in the other
             * message keep this builder's values.
             */
            public final Builder mergeFrom(ConnectPayload other) {
                if (other == ConnectPayload.getDefaultInstance()) {
                    return this;
                }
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
                    setNetType(other.getNetType());
                }
                if (other.hasSdkVersion()) {
                    bitField0_ |= 0x00000010;
                    sdkVersion_ = other.sdkVersion_;
                    onChanged();
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Same required-field rule as the message.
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

            /**
             * Uses the enclosing class's PARSER and merges the full or unfinished message once in
             * the finally block.
             */
            @Override
            public final Builder mergeFrom(
                    com.google.protobuf.CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ConnectPayload parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ConnectPayload) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Bits 1, 2, 4, 8 and 16 track fields 1 to 5, as in the message.
             */
            private int bitField0_;
            // required string clientId = 1;
            private Object clientId_ = "";

            @Override
            public final boolean hasClientId() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            /**
             * Stores the decoded String even for invalid UTF-8, so later calls return it without
             * decoding again.
             */
            @Override
            public final String getClientId() {
                Object ref = clientId_;
                if (!(ref instanceof String)) {
                    String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
                    clientId_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * Null is rejected; an empty id still sets bit 1 and satisfies the required-field
             * check.
             */
            public final Builder setClientId(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                clientId_ = value;
                onChanged();
                return this;
            }

            @Override
            public final com.google.protobuf.ByteString
            getClientIdBytes() {
                Object ref = clientId_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    clientId_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            public final Builder setClientIdBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                clientId_ = value;
                onChanged();
                return this;
            }

            /**
             * getDefaultInstance here is ConnectPayload's static method, so the field returns to
             * the empty String and the builder becomes uninitialized.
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
                    String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
                    userName_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * Null is rejected; any other value marks the user name as present.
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
            public final com.google.protobuf.ByteString
            getUserNameBytes() {
                Object ref = userName_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    userName_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            public final Builder setUserNameBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                userName_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears bit 2 and restores the default instance's empty user name.
             */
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
                    String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
                    password_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * Null is rejected; any other value marks the password as present.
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
            public final com.google.protobuf.ByteString
            getPasswordBytes() {
                Object ref = password_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    password_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            public final Builder setPasswordBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                password_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears bit 4 and restores the default instance's empty password.
             */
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
             * Null is rejected. Any constant, including NET_UNKNOWN, sets bit 8, so it is then
             * written as field 4.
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
             * Clears bit 8 and resets to NET_UNKNOWN, the value getNetType returns while the bit
             * is clear.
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
                    String s = ((com.google.protobuf.ByteString) ref).toStringUtf8();
                    sdkVersion_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * Null is rejected; sets bit 16 so the value is written as field 5.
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
            public final com.google.protobuf.ByteString
            getSdkVersionBytes() {
                Object ref = sdkVersion_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    sdkVersion_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }

            public final Builder setSdkVersionBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000010;
                sdkVersion_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears bit 16 and restores the default instance's empty SDK version.
             */
            public final Builder clearSdkVersion() {
                bitField0_ = (bitField0_ & ~0x00000010);
                sdkVersion_ = getDefaultInstance().getSdkVersion();
                onChanged();
                return this;
            }

        }
    }

    /**
     * Enum for field 4 of ConnectPayload. index is the constant's position in the descriptor's
     * value list and value is its wire number; here the two are equal for every constant.
     */
    public enum NetType
            implements ProtocolMessageEnum {
        NET_UNKNOWN(0, 0),
        NET_WIFI(1, 1),
        NET_2G(2, 2),
        NET_3G(3, 3),
        NET_4G(4, 4);

        public static final int NET_UNKNOWN_VALUE = 0;
        public static final int NET_WIFI_VALUE = 1;
        public static final int NET_2G_VALUE = 2;
        public static final int NET_3G_VALUE = 3;
        public static final int NET_4G_VALUE = 4;


        public final int getNumber() {
            return value;
        }

        /**
         * Returns null instead of throwing for any other number, such as 5 or -1. ConnectPayload's
         * parser uses that null to keep such a number as an unknown field.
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

        public static Internal.EnumLiteMap<NetType>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Lets the library map wire numbers to constants, with the same null result for unknown
         * numbers.
         */
        private static Internal.EnumLiteMap<NetType>
                internalValueMap =
                new Internal.EnumLiteMap<NetType>() {
                    public NetType findValueByNumber(int number) {
                        return NetType.valueOf(number);
                    }
                };

        /**
         * Looks up by index, so the constants must stay in the same order as the descriptor's
         * values.
         */
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(index);
        }

        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        /**
         * Takes enum type 0 of the file descriptor, so NetType must be the first enum declared
         * there.
         */
        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            return (Descriptors.EnumDescriptor) com.vivo.push.core.proto.MqttPayload.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * Cached once, because values() returns a new array on every call.
         */
        private static final NetType[] VALUES = values();

        public static NetType valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // Rejects a value descriptor from any other enum type, so getIndex() can only index this
            // enum's own values.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            return VALUES[desc.getIndex()];
        }

        private final int index;
        private final int value;

        private NetType(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }

    /**
     * Enum held by the repeated field 1 of SubAckPayload and UnSubAckPayload, with wire numbers 0
     * and 1.
     */
    public enum SubReturnCode
            implements ProtocolMessageEnum {
        SUB_FAILURE(0, 0),
        SUB_SUCCESS(1, 1);

        public static final int SUB_FAILURE_VALUE = 0;
        public static final int SUB_SUCCESS_VALUE = 1;


        public final int getNumber() {
            return value;
        }

        /**
         * Returns null for any number other than 0 or 1. The two parsers then keep the raw number
         * as unknown field 1 instead of appending it.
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

        public static Internal.EnumLiteMap<SubReturnCode>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Lets the library map wire numbers to constants, with null for unknown numbers.
         */
        private static Internal.EnumLiteMap<SubReturnCode>
                internalValueMap =
                new Internal.EnumLiteMap<SubReturnCode>() {
                    public SubReturnCode findValueByNumber(int number) {
                        return SubReturnCode.valueOf(number);
                    }
                };

        /**
         * Looks up by index, so the constant order must match the descriptor's value order.
         */
        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(index);
        }

        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        /**
         * Takes enum type 1 of the file descriptor, so SubReturnCode must be the second enum
         * declared there.
         */
        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            return (Descriptors.EnumDescriptor) com.vivo.push.core.proto.MqttPayload.getDescriptor().getEnumTypes().get(1);
        }

        /**
         * Cached once, because values() returns a new array on every call.
         */
        private static final SubReturnCode[] VALUES = values();

        public static SubReturnCode valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // Guards VALUES[desc.getIndex()] against descriptors of another enum type.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            return VALUES[desc.getIndex()];
        }

        private final int index;
        private final int value;

        private SubReturnCode(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }

    /**
     * Enum for PubAckPayload's field 1. PUB_SUCCESS is number 0 and is also the value getAckType
     * returns when the field is absent.
     */
    public enum PubAckType
            implements ProtocolMessageEnum {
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
         * Returns null for any number outside 0 to 4. PubAckPayload's parser then keeps the number
         * as unknown field 1 and leaves hasAckType false.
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

        public static Internal.EnumLiteMap<PubAckType>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Lets the library map wire numbers to constants, with null for unknown numbers.
         */
        private static Internal.EnumLiteMap<PubAckType>
                internalValueMap =
                new Internal.EnumLiteMap<PubAckType>() {
                    public PubAckType findValueByNumber(int number) {
                        return PubAckType.valueOf(number);
                    }
                };

        /**
         * Looks up by index, so the constant order must match the descriptor's value order.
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
            // Takes enum type 2 of the file descriptor, so PubAckType must be the third enum
            // declared there.
            return (Descriptors.EnumDescriptor) com.vivo.push.core.proto.MqttPayload.getDescriptor().getEnumTypes().get(2);
        }

        /**
         * Cached once, because values() returns a new array on every call.
         */
        private static final PubAckType[] VALUES = values();

        public static PubAckType valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // Guards VALUES[desc.getIndex()] against descriptors of another enum type.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            return VALUES[desc.getIndex()];
        }

        private final int index;
        private final int value;

        private PubAckType(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }
}

