package com.vivo.push.core.proto;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.ak_2;
import com.google.protobuf.al_2;
import com.google.protobuf.ax_2;
import com.google.protobuf.ba_2;
import com.google.protobuf.bb_2;
import com.google.protobuf.bt_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class MqttPayload {

    public interface PubAckPayloadOrBuilder extends ba_2 {
        PubAckType getAckType();

        boolean hasAckType();
    }

    static Descriptors.d_2 descriptor;
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_ConnAckPayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_ConnAckPayload_fieldAccessorTable;
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_ConnectPayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_ConnectPayload_fieldAccessorTable;
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_PubAckPayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_PubAckPayload_fieldAccessorTable;
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_SubAckPayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_SubAckPayload_fieldAccessorTable;
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_SubscribePayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_SubscribePayload_fieldAccessorTable;
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_SubscribeTopic_fieldAccessorTable;
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_UnSubAckPayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_UnSubAckPayload_fieldAccessorTable;
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_UnSubscribePayload_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_UnSubscribePayload_fieldAccessorTable;
    static Descriptors.a_2 internal_static_com_vivo_push_core_proto_UnSubscribeTopic_descriptor;
    static GeneratedMessage.g_2 internal_static_com_vivo_push_core_proto_UnSubscribeTopic_fieldAccessorTable;

    static {
        String[] descriptorData = new String[]{"", "", ""};
        MqttPayload$1 assigner = new MqttPayload$1();
        Descriptors.d_2.a(descriptorData, new Descriptors.d_2[0], assigner);
    }

    private MqttPayload() {
    }

    public static Descriptors.d_2 getDescriptor() {
        return descriptor;
    }

    public static void registerAllExtensions(ak_2 registry) {
    }

    public static final class PubAckPayload extends GeneratedMessage implements com.vivo.push.core.proto.MqttPayload.PubAckPayloadOrBuilder {

        public static final int ACK_TYPE_FIELD_NUMBER = 1;
        public static final bb_2<PubAckPayload> PARSER;
        private static final PubAckPayload defaultInstance;
        private static final long serialVersionUID = 0;
        private int bitField0_;
        private PubAckType ackType_;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;
        private final bt_2 unknownFields;


        public static final class Builder extends GeneratedMessage.a_2 implements com.vivo.push.core.proto.MqttPayload.PubAckPayloadOrBuilder {
            private int bitField0_;
            private PubAckType ackType_;

            public final com.google.protobuf.b_2.a_2 clone_2() {
                return clone();
            }

            public static final Descriptors.a_2 getDescriptor() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_descriptor;
            }

            protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
                return MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_fieldAccessorTable.a(PubAckPayload.class, Builder.class);
            }

            private void maybeForceBuilderInitialization() {
                boolean z = GeneratedMessage.alwaysUseFieldBuilders;
            }

            private Builder() {
                this.ackType_ = PubAckType.PUB_SUCCESS;
                maybeForceBuilderInitialization();
            }

	        private Builder(GeneratedMessage.b_2 parent) {
		        super(parent);
		        this.ackType_ = PubAckType.PUB_SUCCESS;
		        maybeForceBuilderInitialization();
	        }

	        private static Builder create() {
		        return new Builder();
	        }

	        public final Builder clear() {
		        super.clear();
		        this.ackType_ = PubAckType.PUB_SUCCESS;
		        this.bitField0_ &= -2;
		        return this;
	        }

	        public final Builder clone() {
		        return create().mergeFrom(buildPartial());
	        }

	        public final Descriptors.a_2 getDescriptorForType() {
		        return MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_descriptor;
	        }

            public final PubAckPayload getDefaultInstanceForType() {
                return PubAckPayload.getDefaultInstance();
            }

            public final PubAckPayload build() {
                PubAckPayload result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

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

            public final Builder mergeFrom(ax_2 other) {
                if (other instanceof PubAckPayload) {
                    return mergeFrom((PubAckPayload) other);
                }
                super.mergeFrom(other);
                return this;
            }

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

            public final Builder mergeFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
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

            public final Builder setAckType(PubAckType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 1;
                this.ackType_ = value;
                onChanged();
                return this;
            }

            public final Builder clearAckType() {
                this.bitField0_ &= -2;
                this.ackType_ = PubAckType.PUB_SUCCESS;
                onChanged();
                return this;
            }
        }

	    static {
            PARSER = new MqttPayload$PubAckPayload$1();

            defaultInstance = new PubAckPayload(true);
            defaultInstance.initFields();
        }

        private PubAckPayload(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            initFields();
            bt_2.a_2 unknownFields = bt_2.a();
            boolean done = false;
            while (!done) {
                try {
                    try {
                        int tag;
                        tag = input.a();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8:
                                int rawValue = input.r();
                                PubAckType value = PubAckType.valueOf(rawValue);
                                if (value == null) {
                                    unknownFields.a(1, rawValue);
                                    break;
                                }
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
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e2) {
                        throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
                    }
                } catch (Throwable th) {
                    this.unknownFields = unknownFields.a();
                    makeExtensionsImmutable();
                    throw th;
                }
            }
            this.unknownFields = unknownFields.a();
            makeExtensionsImmutable();
        }

        private PubAckPayload(GeneratedMessage.a_2<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private PubAckPayload(boolean noInit) {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = bt_2.b();
        }

        public static PubAckPayload getDefaultInstance() {
            return defaultInstance;
        }

        public final bt_2 getUnknownFields() {
            return this.unknownFields;
        }

	    public static final Descriptors.a_2 getDescriptor() {
		    return MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_descriptor;
	    }

	    protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
            return MqttPayload.internal_static_com_vivo_push_core_proto_PubAckPayload_fieldAccessorTable.a(PubAckPayload.class, Builder.class);
        }

	    public final bb_2<PubAckPayload> getParserForType() {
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

        public final void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.d(1, this.ackType_.getNumber());
            }
            getUnknownFields().writeTo(output);
        }

        public final int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size = 0 + CodedOutputStream.j(1, this.ackType_.getNumber());
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        protected final Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static PubAckPayload parseFrom(com.google.protobuf.g_2 data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PubAckPayload parseFrom(com.google.protobuf.g_2 data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PubAckPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PubAckPayload parseFrom(byte[] data, al_2 extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PubAckPayload parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static PubAckPayload parseFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static PubAckPayload parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static PubAckPayload parseDelimitedFrom(InputStream input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static PubAckPayload parseFrom(com.google.protobuf.h_2 input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static PubAckPayload parseFrom(com.google.protobuf.h_2 input, al_2 extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

	    public static Builder newBuilder() {
		    return Builder.create();
	    }

	    public final Builder newBuilderForType() {
		    return newBuilder();
	    }

	    public static Builder newBuilder(PubAckPayload prototype) {
		    return newBuilder().mergeFrom(prototype);
	    }

	    public final Builder toBuilder() {
		    return newBuilder(this);
	    }

	    protected final Builder newBuilderForType(GeneratedMessage.b_2 parent) {
		    return new Builder(parent);
	    }

	    public final PubAckPayload getDefaultInstanceForType() {
		    return defaultInstance;
	    }
    }
}
