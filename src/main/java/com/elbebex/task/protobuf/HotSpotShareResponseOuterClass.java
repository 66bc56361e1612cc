/*
 * Defines a lite protocol-buffer message with a string flag (field 1) and a long shopId (field 2),
 * plus a Builder. Builder setters call copyOnWrite and then the private setters. writeTo and
 * getSerializedSize emit only a non-empty flag and a non-zero shopId. The parseFrom variants hand
 * DEFAULT_INSTANCE to the library, which calls dynamicMethod to create a new instance and fill it
 * in the MERGE_FROM_STREAM loop. The static block builds and freezes DEFAULT_INSTANCE, which clear
 * methods, builders and the lazily made PARSER all start from.
 */
package com.elbebex.task.protobuf;

import com.google.protobuf.Parser;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.IOException;
import java.io.InputStream;

public final class HotSpotShareResponseOuterClass {
  private HotSpotShareResponseOuterClass() {}
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
  public interface HotSpotShareResponseOrBuilder extends
      MessageLiteOrBuilder {

    /**
     * <code>string flag = 1;</code>
     */
    java.lang.String getFlag();
    /**
     * <code>string flag = 1;</code>
     */
    com.google.protobuf.ByteString
        getFlagBytes();

    /**
     * <code>int64 shopId = 2;</code>
     */
    long getShopId();
  }
  /**
   * <pre>
   *返回Res
   * </pre>
   *
   * Protobuf type {@code HotSpotShareResponse}
   */
  public  static final class HotSpotShareResponse extends
      GeneratedMessageLite<
          HotSpotShareResponse, HotSpotShareResponse.Builder> implements
      HotSpotShareResponseOrBuilder {
    /**
     * flag_ starts as "" and the setters refuse null, so the isEmpty calls in writeTo,
     * getSerializedSize and VISIT never meet null.
     */
    private HotSpotShareResponse() {
      flag_ = "";
    }
    /**
     * Here shopId is field 2, so its wire tag is 16 (2<<3, varint). The request message uses field
     * 5 for its shopId.
     */
    public static final int FLAG_FIELD_NUMBER = 1;
    private java.lang.String flag_;
    /**
     * <code>string flag = 1;</code>
     */
    public java.lang.String getFlag() {
      return flag_;
    }
    /**
     * <code>string flag = 1;</code>
     */
    public com.google.protobuf.ByteString
        getFlagBytes() {
      // Builds a fresh UTF-8 encoding of flag_ on every call.
      return com.google.protobuf.ByteString.copyFromUtf8(flag_);
    }
    /**
     * <code>string flag = 1;</code>
     */
    private void setFlag(
        java.lang.String value) {
      if (value == null) {
      throw new NullPointerException();
  }
  
      flag_ = value;
    }
    /**
     * <code>string flag = 1;</code>
     */
    private void clearFlag() {
      
      // Resets to the default instance's "", which writeTo then omits.
      flag_ = getDefaultInstance().getFlag();
    }
    /**
     * <code>string flag = 1;</code>
     */
    private void setFlagBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Bytes that aren't valid UTF-8 are rejected before conversion, so flag_ keeps its old value on
  // failure and always decodes cleanly.
  checkByteStringIsUtf8(value);
      
      flag_ = value.toStringUtf8();
    }

    public static final int SHOPID_FIELD_NUMBER = 2;
    private long shopId_;
    /**
     * <code>int64 shopId = 2;</code>
     */
    public long getShopId() {
      return shopId_;
    }
    /**
     * <code>int64 shopId = 2;</code>
     */
    private void setShopId(long value) {
      
      // Any long is accepted. 0 is the default and is never written, so a reader sees 0 and unset
      // the same way.
      shopId_ = value;
    }
    /**
     * <code>int64 shopId = 2;</code>
     */
    private void clearShopId() {
      
      shopId_ = 0L;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws IOException {
      // Example: flag "ok" with shopId 12 serializes to tag 10, length 2 and the two bytes, then
      // tag 16 and 12, for 6 bytes. With both fields at their defaults nothing is written, and the
      // encoding is empty.
      if (!flag_.isEmpty()) {
        output.writeString(1, getFlag());
      }
      if (shopId_ != 0L) {
        output.writeInt64(2, shopId_);
      }
    }

    @java.lang.Override
    public int getSerializedSize() {
      // Returns the cached size unless it is -1. Otherwise it sums the same cases writeTo writes
      // and caches the total.
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (!flag_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(1, getFlag());
      }
      if (shopId_ != 0L) {
        // A negative shopId takes a ten-byte varint, so the field then costs 11 bytes including
        // the tag.
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(2, shopId_);
      }
      memoizedSerializedSize = size;
      return size;
    }

    public static HotSpotShareResponse parseFrom(
        com.google.protobuf.ByteString data)
        throws InvalidProtocolBufferException {
      // Parsing starts from DEFAULT_INSTANCE. From it, the library gets a new mutable instance via
      // dynamicMethod and fills it in MERGE_FROM_STREAM.
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static HotSpotShareResponse parseFrom(
        com.google.protobuf.ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static HotSpotShareResponse parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static HotSpotShareResponse parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static HotSpotShareResponse parseFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static HotSpotShareResponse parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static HotSpotShareResponse parseDelimitedFrom(InputStream input)
        throws InvalidProtocolBufferException {
      // Reads a varint length before the message body, so consecutive messages on one stream can
      // be told apart.
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static HotSpotShareResponse parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static HotSpotShareResponse parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static HotSpotShareResponse parseFrom(
        com.google.protobuf.CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(HotSpotShareResponse prototype) {
      // Only the prototype's non-empty flag and non-zero shopId are copied, per the VISIT case.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * <pre>
     *返回Res
     * </pre>
     *
     * Protobuf type {@code HotSpotShareResponse}
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<
          HotSpotShareResponse, Builder> implements
        HotSpotShareResponseOrBuilder {
      // Construct using HotSpotShareResponse.newBuilder()
      private Builder() {
        // Wraps the shared default instance until the first setter's copyOnWrite swaps in a
        // private copy.
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>string flag = 1;</code>
       */
      public java.lang.String getFlag() {
        return instance.getFlag();
      }
      /**
       * <code>string flag = 1;</code>
       */
      public com.google.protobuf.ByteString
          getFlagBytes() {
        return instance.getFlagBytes();
      }
      /**
       * <code>string flag = 1;</code>
       */
      public Builder setFlag(
          java.lang.String value) {
        // copyOnWrite must come before the change, so that neither the shared default instance nor
        // an already built message is altered.
        copyOnWrite();
        instance.setFlag(value);
        return this;
      }
      /**
       * <code>string flag = 1;</code>
       */
      public Builder clearFlag() {
        copyOnWrite();
        instance.clearFlag();
        return this;
      }
      /**
       * <code>string flag = 1;</code>
       */
      public Builder setFlagBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setFlagBytes(value);
        return this;
      }

      /**
       * <code>int64 shopId = 2;</code>
       */
      public long getShopId() {
        return instance.getShopId();
      }
      /**
       * <code>int64 shopId = 2;</code>
       */
      public Builder setShopId(long value) {
        copyOnWrite();
        instance.setShopId(value);
        return this;
      }
      /**
       * <code>int64 shopId = 2;</code>
       */
      public Builder clearShopId() {
        copyOnWrite();
        instance.clearShopId();
        return this;
      }
    }
    @java.lang.Override
    protected final java.lang.Object dynamicMethod(
        GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new HotSpotShareResponse();
        }
        case IS_INITIALIZED: {
          // A non-null result means the message is initialized; there are no required fields to
          // check.
          return DEFAULT_INSTANCE;
        }
        case MAKE_IMMUTABLE: {
          // String and long values need no freezing.
          return null;
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case VISIT: {
          GeneratedMessageLite.Visitor visitor =
              (GeneratedMessageLite.Visitor) arg0;
          HotSpotShareResponse other = (HotSpotShareResponse) arg1;
          // The visitor picks each field's result from the presence flags (non-empty, non-zero)
          // and both values. When merging, a set value in other replaces this one, and an unset
          // one leaves it alone.
          flag_ = visitor.visitString(
              !flag_.isEmpty(), flag_,
              !other.flag_.isEmpty(), other.flag_);
          shopId_ = visitor.visitLong(shopId_ != 0L, shopId_,
              other.shopId_ != 0L, other.shopId_);
          GeneratedMessageLite.MergeFromVisitor info =
              GeneratedMessageLite.MergeFromVisitor.INSTANCE;
          return this;
        }
        case MERGE_FROM_STREAM: {
          com.google.protobuf.CodedInputStream input =
              (com.google.protobuf.CodedInputStream) arg0;
          ExtensionRegistryLite extensionRegistry =
              (ExtensionRegistryLite) arg1;
          boolean done = false;
          // Loops until readTag returns 0 at the end of input. Tag 10 is field 1 as a
          // length-delimited string, and tag 16 is field 2 as a varint. A field seen twice keeps
          // its last value.
          while (!done) {
            try {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                default: {
                  // Tags other than 10 and 16 go to skipField, and a false result stops the loop.
                  if (!input.skipField(tag)) {
                    done = true;
                  }
                  break;
                }
                case 10: {
                  // Malformed UTF-8 makes readStringRequireUtf8 throw, which aborts the parse.
                  String s = input.readStringRequireUtf8();

                  flag_ = s;
                  break;
                }
                case 16: {

                  shopId_ = input.readInt64();
                  break;
                }
              }
            } catch (InvalidProtocolBufferException e) {
              // Parse failures leave as RuntimeException. An IOException is first turned into an
              // InvalidProtocolBufferException with its message.
              throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (IOException e) {
              throw new RuntimeException(
                  new InvalidProtocolBufferException(
                      e.getMessage()).setUnfinishedMessage(this));
            }
          }
        }
        // MERGE_FROM_STREAM falls through to this case when its loop ends, so it returns
        // DEFAULT_INSTANCE while the parsed values stay in this.
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          // PARSER is checked again under the class lock so racing threads store a single parser.
          // The volatile field makes that parser visible to callers that skip the lock.
          if (PARSER == null) {    synchronized (HotSpotShareResponse.class) {
              if (PARSER == null) {
                PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(
                    DEFAULT_INSTANCE);
              }
            }
          }
          return PARSER;
        }
      }
      throw new UnsupportedOperationException();
    }


    private static final HotSpotShareResponse DEFAULT_INSTANCE;
    static {
      HotSpotShareResponse defaultInstance = new HotSpotShareResponse();
      DEFAULT_INSTANCE = defaultInstance;
      // Frozen once at class load, before any builder or parser can use it.
      DEFAULT_INSTANCE.makeImmutable();
    }

    public static HotSpotShareResponse getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile Parser<HotSpotShareResponse> PARSER;

    public static Parser<HotSpotShareResponse> parser() {
      // Goes through the GET_PARSER case, creating PARSER on the first call.
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}
