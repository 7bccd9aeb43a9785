package com.vivo.push.core.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.al_2;
import com.google.protobuf.ax_2;

import java.io.IOException;

public final class MqttPayload {

  public static final class SubscribeTopic extends
      GeneratedMessage implements SubscribeTopicOrBuilder {

    /**
     * Presence bits, one per field: 0x01 topicName, 0x02 appKey, 0x04 appVersion, 0x08 sdkVersion,
     * 0x10 appPkgname. Field number n uses bit 1 << (n - 1). With topicName and sdkVersion set,
     * the value is 0x09.
     */
    private int bitField0_;
    // required string topicName = 1;
    private java.lang.Object topicName_;

    // optional string appKey = 2;
    private java.lang.Object appKey_;
    /**
     * A field holds either a String or a g_2. A g_2 is turned into a String with h(), and the
     * String is stored back only when i() returns true. Otherwise the conversion repeats on every
     * call.
     */
    public final java.lang.String getAppKey() {
      java.lang.Object ref = appKey_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.g_2 bs = 
            (com.google.protobuf.g_2) ref;
        java.lang.String s = bs.h();
        if (bs.i()) {
          appKey_ = s;
        }
        return s;
      }
    }
    /**
     * Replaces a String field with its g_2 form, so later calls and writeTo reuse it. The field's
     * content is the same either way.
     */
    public final com.google.protobuf.g_2 getAppKeyBytes() {
      java.lang.Object ref = appKey_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.g_2 b  = com.google.protobuf.g_2.a(
            (java.lang.String) ref);
        appKey_ = b;
        return b;
      } else {
        return (com.google.protobuf.g_2) ref;
      }
    }

    // optional string appVersion = 3;
    private java.lang.Object appVersion_;
    public final boolean hasAppVersion() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public final java.lang.String getAppVersion() {
      java.lang.Object ref = appVersion_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.g_2 bs = 
            (com.google.protobuf.g_2) ref;
        java.lang.String s = bs.h();
        if (bs.i()) {
          appVersion_ = s;
        }
        return s;
      }
    }
    public final com.google.protobuf.g_2 getAppVersionBytes() {
      java.lang.Object ref = appVersion_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.g_2 b  = com.google.protobuf.g_2.a(
            (java.lang.String) ref);
        appVersion_ = b;
        return b;
      } else {
        return (com.google.protobuf.g_2) ref;
      }
    }

    // optional string sdkVersion = 4;
    private java.lang.Object sdkVersion_;
    public final boolean hasSdkVersion() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public final java.lang.String getSdkVersion() {
      java.lang.Object ref = sdkVersion_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.g_2 bs = 
            (com.google.protobuf.g_2) ref;
        java.lang.String s = bs.h();
        if (bs.i()) {
          sdkVersion_ = s;
        }
        return s;
      }
    }
    public final com.google.protobuf.g_2 getSdkVersionBytes() {
      java.lang.Object ref = sdkVersion_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.g_2 b  = com.google.protobuf.g_2.a(
            (java.lang.String) ref);
        sdkVersion_ = b;
        return b;
      } else {
        return (com.google.protobuf.g_2) ref;
      }
    }

    // optional string appPkgname = 5;
    private java.lang.Object appPkgname_;
    public final boolean hasAppPkgname() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public final java.lang.String getAppPkgname() {
      java.lang.Object ref = appPkgname_;
      if (ref instanceof java.lang.String) {
        return (java.lang.String) ref;
      } else {
        com.google.protobuf.g_2 bs = 
            (com.google.protobuf.g_2) ref;
        java.lang.String s = bs.h();
        if (bs.i()) {
          appPkgname_ = s;
        }
        return s;
      }
    }
    public final com.google.protobuf.g_2 getAppPkgnameBytes() {
      java.lang.Object ref = appPkgname_;
      if (ref instanceof java.lang.String) {
        com.google.protobuf.g_2 b  = com.google.protobuf.g_2.a(
            (java.lang.String) ref);
        appPkgname_ = b;
        return b;
      } else {
        return (com.google.protobuf.g_2) ref;
      }
    }

    /**
     * Every string field starts as the empty string with its bit clear. An unset field therefore
     * reads as "" but is not written.
     */
    private void initFields() {
      topicName_ = "";
      appKey_ = "";
      appVersion_ = "";
      sdkVersion_ = "";
      appPkgname_ = "";
    }
    /**
     * -1 means not yet checked, 0 means false and 1 means true. Only topicName is required, so the
     * result depends on bit 0x01 alone.
     */
    private byte memoizedIsInitialized = -1;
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
      // replaces each set string field with its g_2 form, so the writes below reuse those values.
      getSerializedSize();
      // Only fields whose bit is set are written, in field-number order. An explicitly set "" is
      // still written, while an unset field is skipped. Unknown fields go last.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.a(1, getTopicNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.a(2, getAppKeyBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.a(3, getAppVersionBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.a(4, getSdkVersionBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.a(5, getAppPkgnameBytes());
      }
      getUnknownFields().writeTo(output);
    }

    /**
     * -1 means not yet computed. No method of this message sets a field's presence or content
     * after construction, so the cached size stays valid once computed.
     */
    private int memoizedSerializedSize = -1;
    public final int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += com.google.protobuf.CodedOutputStream
          .c(1, getTopicNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += com.google.protobuf.CodedOutputStream
          .c(2, getAppKeyBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += com.google.protobuf.CodedOutputStream
          .c(3, getAppVersionBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += com.google.protobuf.CodedOutputStream
          .c(4, getSdkVersionBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .c(5, getAppPkgnameBytes());
      }
      // Unknown fields kept from parsing count toward the size, matching what writeTo emits.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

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

    protected final Builder newBuilderForType(GeneratedMessage.b_2 parent) {
      return new Builder(parent);
    }

    /**
     * parsePartialFrom does not check that topicName is present. A message missing it can come out
     * of here, and only build() rejects it.
     */
    public static final com.google.protobuf.bb_2<SubscribeTopic> PARSER =
        new com.google.protobuf.aq_2<SubscribeTopic>() {
      public final SubscribeTopic parsePartialFrom(
          com.google.protobuf.h_2 input,
          al_2 extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return new SubscribeTopic(input, extensionRegistry);
      }
    };

    /**
     * Mutable builder. Its fields and bits are separate from any message it builds.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessage.a_2<Builder>
       implements com.vivo.push.core.proto.MqttPayload.SubscribeTopicOrBuilder {

      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(GeneratedMessage.b_2 parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }

      public static final Descriptors.a_2 getDescriptor() {
        return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor;
      }

      private static Builder create() {
        return new Builder();
      }

      protected final GeneratedMessage.g_2 internalGetFieldAccessorTable() {
        return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_fieldAccessorTable
            .a(SubscribeTopic.class, Builder.class);
      }

      private void maybeForceBuilderInitialization() {
        // no nested message fields, so the flag is only read
        boolean alwaysUse = SubscribeTopic.alwaysUseFieldBuilders;
      }

      /**
       * Resets every field to "" and clears all five bits, so every hasX() returns false
       * afterwards.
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
       * Copies through buildPartial, so cloning a builder without topicName does not throw.
       */
      public final Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public final Descriptors.a_2 getDescriptorForType() {
        return MqttPayload.internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor;
      }

      public final SubscribeTopic getDefaultInstanceForType() {
        return SubscribeTopic.getDefaultInstance();
      }

      /**
       * Throws when topicName is unset. Use buildPartial to get a message that may lack it.
       */
      public final SubscribeTopic build() {
        SubscribeTopic result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Values are copied whether or not their bit is set, but only set bits carry over. An unset
       * field in the result reads as its builder value, which is "" unless changed, and is not
       * written.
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

      /**
       * A SubscribeTopic goes through the field-by-field merge. Any other message type falls back
       * to the superclass merge.
       */
      public final Builder mergeFrom(ax_2 other) {
        if (other instanceof SubscribeTopic) {
          return mergeFrom((SubscribeTopic) other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Merging the default instance is a no-op. Only fields set in other overwrite this builder,
       * and fields unset there keep their current value here.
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
        // Unknown fields from other are merged, not replaced.
        mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * Not memoized, because the builder's fields can change between calls.
       */
      public final boolean isInitialized() {
        if (!hasTopicName()) {
          return false;
        }
        return true;
      }

      public final Builder mergeFrom(
          com.google.protobuf.h_2 input,
          al_2 extensionRegistry)
          throws IOException {
        SubscribeTopic parsedMessage = null;
        try {
          // If parsing fails, the catch keeps the partly read message and the finally block merges
          // it into this builder before the exception reaches the caller. Afterwards the builder
          // holds every field read before the failure.
          parsedMessage = SubscribeTopic.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // keep whatever was read before the failure
          parsedMessage = (SubscribeTopic) e.getUnfinishedMessage();
          // The merge in the finally block still runs while this rethrow propagates. So callers
          // must not expect the builder to be unchanged after an exception.
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }

      private int bitField0_;

      // required string topicName = 1;
      private java.lang.Object topicName_ = "";
      public final boolean hasTopicName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Unlike the message getter, this always stores the converted String back without checking
       * i().
       */
      public final java.lang.String getTopicName() {
        java.lang.Object ref = topicName_;
        if (!(ref instanceof java.lang.String)) {
          java.lang.String s = ((com.google.protobuf.g_2) ref).h();
          topicName_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      /**
       * Null is rejected. Setting "" still sets the bit, so the empty string is written on
       * serialization.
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
      public final com.google.protobuf.g_2 getTopicNameBytes() {
        java.lang.Object ref = topicName_;
        if (ref instanceof java.lang.String) {
          com.google.protobuf.g_2 b = 
              com.google.protobuf.g_2.a(
                  (java.lang.String) ref);
          topicName_ = b;
          return b;
        } else {
          return (com.google.protobuf.g_2) ref;
        }
      }
      /**
       * Stores the g_2 as given, without converting it. Null is rejected as in the String setter.
       */
      public final Builder setTopicNameBytes(
          com.google.protobuf.g_2 value) {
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
          java.lang.String s = ((com.google.protobuf.g_2) ref).h();
          appKey_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      public final Builder setAppKey(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        appKey_ = value;
        onChanged();
        return this;
      }
      public final com.google.protobuf.g_2 getAppKeyBytes() {
        java.lang.Object ref = appKey_;
        if (ref instanceof java.lang.String) {
          com.google.protobuf.g_2 b = 
              com.google.protobuf.g_2.a(
                  (java.lang.String) ref);
          appKey_ = b;
          return b;
        } else {
          return (com.google.protobuf.g_2) ref;
        }
      }
      public final Builder setAppKeyBytes(
          com.google.protobuf.g_2 value) {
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
          java.lang.String s = ((com.google.protobuf.g_2) ref).h();
          appVersion_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      public final Builder setAppVersion(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        appVersion_ = value;
        onChanged();
        return this;
      }
      public final com.google.protobuf.g_2 getAppVersionBytes() {
        java.lang.Object ref = appVersion_;
        if (ref instanceof java.lang.String) {
          com.google.protobuf.g_2 b = 
              com.google.protobuf.g_2.a(
                  (java.lang.String) ref);
          appVersion_ = b;
          return b;
        } else {
          return (com.google.protobuf.g_2) ref;
        }
      }
      public final Builder setAppVersionBytes(
          com.google.protobuf.g_2 value) {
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
          java.lang.String s = ((com.google.protobuf.g_2) ref).h();
          sdkVersion_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      public final Builder setSdkVersion(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        sdkVersion_ = value;
        onChanged();
        return this;
      }
      public final com.google.protobuf.g_2 getSdkVersionBytes() {
        java.lang.Object ref = sdkVersion_;
        if (ref instanceof java.lang.String) {
          com.google.protobuf.g_2 b = 
              com.google.protobuf.g_2.a(
                  (java.lang.String) ref);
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
          java.lang.String s = ((com.google.protobuf.g_2) ref).h();
          appPkgname_ = s;
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      public final Builder setAppPkgname(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        appPkgname_ = value;
        onChanged();
        return this;
      }
      public final com.google.protobuf.g_2 getAppPkgnameBytes() {
        java.lang.Object ref = appPkgname_;
        if (ref instanceof java.lang.String) {
          com.google.protobuf.g_2 b = 
              com.google.protobuf.g_2.a(
                  (java.lang.String) ref);
          appPkgname_ = b;
          return b;
        } else {
          return (com.google.protobuf.g_2) ref;
        }
      }
      public final Builder setAppPkgnameBytes(
          com.google.protobuf.g_2 value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        appPkgname_ = value;
        onChanged();
        return this;
      }

      /**
       * Clears the bit and restores the default instance's value. Fields that are cleared are not
       * written.
       */
      public final Builder clearTopicName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        topicName_ = SubscribeTopic.getDefaultInstance().getTopicName();
        onChanged();
        return this;
      }

      /**
       * Clears only bit 0x02. The other fields and bits are untouched.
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
   * Read-only view shared by the message and its builder. Each field has a presence check, a
   * String getter and a g_2 getter.
   */
  public interface SubscribeTopicOrBuilder extends
      com.google.protobuf.ba_2 {

    // required string topicName = 1;
    boolean hasTopicName();
    public java.lang.String getTopicName();
    public com.google.protobuf.g_2
        getTopicNameBytes();

    // optional string appKey = 2;
    boolean hasAppKey();
    public java.lang.String getAppKey();
    public com.google.protobuf.g_2
        getAppKeyBytes();

    // optional string appVersion = 3;
    boolean hasAppVersion();
    public java.lang.String getAppVersion();
    public com.google.protobuf.g_2
        getAppVersionBytes();

    // optional string sdkVersion = 4;
    boolean hasSdkVersion();
    public java.lang.String getSdkVersion();
    public com.google.protobuf.g_2
        getSdkVersionBytes();

    // optional string appPkgname = 5;
    boolean hasAppPkgname();
    public java.lang.String getAppPkgname();
    public com.google.protobuf.g_2
        getAppPkgnameBytes();
  }

  /**
   * Read by Builder.getDescriptor, getDescriptorForType and internalGetFieldAccessorTable.
   */
  static com.google.protobuf.Descriptors.a_2
    internal_static_com_vivo_push_core_proto_SubscribeTopic_descriptor;
  static
    com.google.protobuf.GeneratedMessage.g_2
      internal_static_com_vivo_push_core_proto_SubscribeTopic_fieldAccessorTable;

}
