/*
 * Defines a lite protocol-buffer message holding four strings (hotType, ssid, bssid, hotpwd) and a
 * long shopId, together with a Builder that creates it. Callers fill in a Builder, whose setters
 * call copyOnWrite and then the message's private setters. writeTo and getSerializedSize then emit
 * only the fields that are non-empty or non-zero. Reading goes the other way: every static
 * parseFrom hands DEFAULT_INSTANCE to the library, which calls back into dynamicMethod to make a
 * fresh instance and fill it in the MERGE_FROM_STREAM loop. DEFAULT_INSTANCE, built in the static
 * block, is the starting point for builders, clear methods and parsers alike.
 */
package com.elbebex.task.protobuf;

import com.google.protobuf.Parser;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;

import java.io.IOException;
import java.io.InputStream;

public final class HotSpotShareRequestOuterClass {
  /**
   * Private so the holder class is never instantiated; it only nests the message and its view
   * interface.
   */
  private HotSpotShareRequestOuterClass() {}
  /**
   * The file declares no extensions, so the body is empty and any registry passed in is left
   * unchanged.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
  /**
   * Read-only view implemented by both the message and its Builder, so code that only reads fields
   * can accept either.
   */
  public interface HotSpotShareRequestOrBuilder extends
      MessageLiteOrBuilder {

    /**
     * <pre>
     *热点类型
     * </pre>
     *
     * <code>string hotType = 1;</code>
     */
    java.lang.String getHotType();
    /**
     * <pre>
     *热点类型
     * </pre>
     *
     * <code>string hotType = 1;</code>
     */
    com.google.protobuf.ByteString
        getHotTypeBytes();

    /**
     * <code>string ssid = 2;</code>
     */
    java.lang.String getSsid();
    /**
     * <code>string ssid = 2;</code>
     */
    com.google.protobuf.ByteString
        getSsidBytes();

    /**
     * <code>string bssid = 3;</code>
     */
    java.lang.String getBssid();
    /**
     * <code>string bssid = 3;</code>
     */
    com.google.protobuf.ByteString
        getBssidBytes();

    /**
     * <code>string hotpwd = 4;</code>
     */
    java.lang.String getHotpwd();
    /**
     * <code>string hotpwd = 4;</code>
     */
    com.google.protobuf.ByteString
        getHotpwdBytes();

    /**
     * <pre>
     *商铺id
     * </pre>
     *
     * <code>int64 shopId = 5;</code>
     */
    long getShopId();
  }
  /**
   * Protobuf type {@code HotSpotShareRequest}
   */
  public  static final class HotSpotShareRequest extends
      GeneratedMessageLite<
          HotSpotShareRequest, HotSpotShareRequest.Builder> implements
      HotSpotShareRequestOrBuilder {
    /**
     * Strings start as "" rather than null, and the setters reject null, so these fields are never
     * null. writeTo, getSerializedSize and VISIT rely on this because they call isEmpty on the
     * fields directly.
     */
    private HotSpotShareRequest() {
      hotType_ = "";
      ssid_ = "";
      bssid_ = "";
      hotpwd_ = "";
    }
    /**
     * These field numbers match the tags written in writeTo and read in MERGE_FROM_STREAM.
     * Changing one breaks compatibility with data already encoded with the old number.
     */
    public static final int HOTTYPE_FIELD_NUMBER = 1;
    private java.lang.String hotType_;
    /**
     * <pre>
     *热点类型
     * </pre>
     *
     * <code>string hotType = 1;</code>
     */
    public java.lang.String getHotType() {
      return hotType_;
    }
    /**
     * <pre>
     *热点类型
     * </pre>
     *
     * <code>string hotType = 1;</code>
     */
    public com.google.protobuf.ByteString
        getHotTypeBytes() {
      // Encodes the stored String as UTF-8 on every call. The result isn't cached, so each call
      // builds a new ByteString.
      return com.google.protobuf.ByteString.copyFromUtf8(hotType_);
    }
    /**
     * <pre>
     *热点类型
     * </pre>
     *
     * <code>string hotType = 1;</code>
     */
    private void setHotType(
        java.lang.String value) {
      // Null is refused because a null field would make isEmpty throw later in writeTo and
      // getSerializedSize.
      if (value == null) {
      throw new NullPointerException();
  }
  
      hotType_ = value;
    }
    /**
     * <pre>
     *热点类型
     * </pre>
     *
     * <code>string hotType = 1;</code>
     */
    private void clearHotType() {
      
      // The default instance holds "", so clearing is the same as setting an empty string, and
      // writeTo then omits the field.
      hotType_ = getDefaultInstance().getHotType();
    }
    /**
     * <pre>
     *热点类型
     * </pre>
     *
     * <code>string hotType = 1;</code>
     */
    private void setHotTypeBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Bytes that aren't valid UTF-8 are rejected before the field is touched, so toStringUtf8 below
  // never has to replace malformed bytes and a failed call keeps the old value.
  checkByteStringIsUtf8(value);
      
      hotType_ = value.toStringUtf8();
    }

    public static final int SSID_FIELD_NUMBER = 2;
    private java.lang.String ssid_;
    /**
     * <code>string ssid = 2;</code>
     */
    public java.lang.String getSsid() {
      return ssid_;
    }
    /**
     * <code>string ssid = 2;</code>
     */
    public com.google.protobuf.ByteString
        getSsidBytes() {
      // Uses the same per-call UTF-8 encoding as getHotTypeBytes; since ssid_ is never null, this
      // cannot throw.
      return com.google.protobuf.ByteString.copyFromUtf8(ssid_);
    }
    /**
     * <code>string ssid = 2;</code>
     */
    private void setSsid(
        java.lang.String value) {
      if (value == null) {
      throw new NullPointerException();
  }
  
      ssid_ = value;
    }
    /**
     * <code>string ssid = 2;</code>
     */
    private void clearSsid() {
      
      ssid_ = getDefaultInstance().getSsid();
    }
    /**
     * <code>string ssid = 2;</code>
     */
    private void setSsidBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
      
      ssid_ = value.toStringUtf8();
    }

    public static final int BSSID_FIELD_NUMBER = 3;
    private java.lang.String bssid_;
    /**
     * <code>string bssid = 3;</code>
     */
    public java.lang.String getBssid() {
      return bssid_;
    }
    /**
     * <code>string bssid = 3;</code>
     */
    public com.google.protobuf.ByteString
        getBssidBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(bssid_);
    }
    /**
     * <code>string bssid = 3;</code>
     */
    private void setBssid(
        java.lang.String value) {
      // Null is refused for the same reason as in setHotType: the isEmpty checks in writeTo would
      // otherwise fail.
      if (value == null) {
      throw new NullPointerException();
  }
  
      bssid_ = value;
    }
    /**
     * <code>string bssid = 3;</code>
     */
    private void clearBssid() {
      
      bssid_ = getDefaultInstance().getBssid();
    }
    /**
     * <code>string bssid = 3;</code>
     */
    private void setBssidBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Invalid UTF-8 throws here before bssid_ is assigned, so the previous value survives a failed
  // call.
  checkByteStringIsUtf8(value);
      
      bssid_ = value.toStringUtf8();
    }

    public static final int HOTPWD_FIELD_NUMBER = 4;
    private java.lang.String hotpwd_;
    /**
     * <code>string hotpwd = 4;</code>
     */
    public java.lang.String getHotpwd() {
      return hotpwd_;
    }
    /**
     * <code>string hotpwd = 4;</code>
     */
    public com.google.protobuf.ByteString
        getHotpwdBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(hotpwd_);
    }
    /**
     * <code>string hotpwd = 4;</code>
     */
    private void setHotpwd(
        java.lang.String value) {
      if (value == null) {
      throw new NullPointerException();
  }
  
      // hotpwd_ is held as a plain String and written unchanged by writeTo whenever it is
      // non-empty.
      hotpwd_ = value;
    }
    /**
     * <code>string hotpwd = 4;</code>
     */
    private void clearHotpwd() {
      
      hotpwd_ = getDefaultInstance().getHotpwd();
    }
    /**
     * <code>string hotpwd = 4;</code>
     */
    private void setHotpwdBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
      
      hotpwd_ = value.toStringUtf8();
    }

    public static final int SHOPID_FIELD_NUMBER = 5;
    /**
     * Zero is both the default and the "absent" value. A shopId of 0 is never written, so a reader
     * cannot tell 0 apart from unset.
     */
    private long shopId_;
    /**
     * <pre>
     *商铺id
     * </pre>
     *
     * <code>int64 shopId = 5;</code>
     */
    public long getShopId() {
      return shopId_;
    }
    /**
     * <pre>
     *商铺id
     * </pre>
     *
     * <code>int64 shopId = 5;</code>
     */
    private void setShopId(long value) {
      
      // Accepts any long, negative values included; negatives encode as ten-byte varints in
      // writeTo.
      shopId_ = value;
    }
    /**
     * <pre>
     *商铺id
     * </pre>
     *
     * <code>int64 shopId = 5;</code>
     */
    private void clearShopId() {
      
      shopId_ = 0L;
    }

    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws IOException {
      // Each field is written only when it differs from its default, in field-number order.
      // Example: with hotType "wpa", shopId 7 and the rest empty, the output is tag 10, length 3
      // and the three characters, then tag 40 and 7, for 7 bytes in all.
      if (!hotType_.isEmpty()) {
        output.writeString(1, getHotType());
      }
      if (!ssid_.isEmpty()) {
        output.writeString(2, getSsid());
      }
      if (!bssid_.isEmpty()) {
        output.writeString(3, getBssid());
      }
      if (!hotpwd_.isEmpty()) {
        output.writeString(4, getHotpwd());
      }
      if (shopId_ != 0L) {
        output.writeInt64(5, shopId_);
      }
    }

    @java.lang.Override
    public int getSerializedSize() {
      // A value other than -1 is a size computed by an earlier call and is returned without
      // summing again.
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (!hotType_.isEmpty()) {
        // computeStringSize counts the tag byte, the varint length and the UTF-8 bytes. For field
        // 1 and "abc" that is 1 + 1 + 3 = 5.
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(1, getHotType());
      }
      if (!ssid_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(2, getSsid());
      }
      if (!bssid_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(3, getBssid());
      }
      if (!hotpwd_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(4, getHotpwd());
      }
      if (shopId_ != 0L) {
        // int64 is a plain varint, so shopId 300 costs 1 tag byte plus 2 bytes, while any negative
        // value costs 1 plus 10.
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(5, shopId_);
      }
      // Caching the total lets later writes, such as delimited output that needs the length first,
      // reuse it.
      memoizedSerializedSize = size;
      return size;
    }

    public static HotSpotShareRequest parseFrom(
        com.google.protobuf.ByteString data)
        throws InvalidProtocolBufferException {
      // Every parseFrom variant passes DEFAULT_INSTANCE, so the library can ask it, through
      // dynamicMethod, for a fresh mutable instance to fill. Failures surface as
      // InvalidProtocolBufferException.
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static HotSpotShareRequest parseFrom(
        com.google.protobuf.ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static HotSpotShareRequest parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static HotSpotShareRequest parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static HotSpotShareRequest parseFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static HotSpotShareRequest parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static HotSpotShareRequest parseDelimitedFrom(InputStream input)
        throws InvalidProtocolBufferException {
      // Reads a varint length prefix first and then parses exactly that many bytes. This lets
      // several messages be read one after another from a single stream.
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static HotSpotShareRequest parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static HotSpotShareRequest parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static HotSpotShareRequest parseFrom(
        com.google.protobuf.CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      // Calling toBuilder on the default instance yields a Builder whose fields all start empty or
      // zero.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(HotSpotShareRequest prototype) {
      // Merging copies only the fields the prototype holds as a non-empty string or a non-zero
      // shopId; see the VISIT case.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * Protobuf type {@code HotSpotShareRequest}
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<
          HotSpotShareRequest, Builder> implements
        HotSpotShareRequestOrBuilder {
      // Construct using HotSpotShareRequest.newBuilder()
      private Builder() {
        // The builder starts by wrapping the shared DEFAULT_INSTANCE. copyOnWrite must run before
        // any change, so that a private copy replaces the shared instance instead of the shared
        // instance being modified.
        super(DEFAULT_INSTANCE);
      }


      /**
       * <pre>
       *热点类型
       * </pre>
       *
       * <code>string hotType = 1;</code>
       */
      public java.lang.String getHotType() {
        // Getters read the wrapped instance directly and need no copy.
        return instance.getHotType();
      }
      /**
       * <pre>
       *热点类型
       * </pre>
       *
       * <code>string hotType = 1;</code>
       */
      public com.google.protobuf.ByteString
          getHotTypeBytes() {
        return instance.getHotTypeBytes();
      }
      /**
       * <pre>
       *热点类型
       * </pre>
       *
       * <code>string hotType = 1;</code>
       */
      public Builder setHotType(
          java.lang.String value) {
        // copyOnWrite comes first so the private setter acts on an instance this builder owns, not
        // on DEFAULT_INSTANCE or on a message returned by an earlier build.
        copyOnWrite();
        instance.setHotType(value);
        return this;
      }
      /**
       * <pre>
       *热点类型
       * </pre>
       *
       * <code>string hotType = 1;</code>
       */
      public Builder clearHotType() {
        copyOnWrite();
        instance.clearHotType();
        return this;
      }
      /**
       * <pre>
       *热点类型
       * </pre>
       *
       * <code>string hotType = 1;</code>
       */
      public Builder setHotTypeBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        // A value that isn't valid UTF-8 is rejected inside setHotTypeBytes, and the field keeps
        // its earlier value.
        instance.setHotTypeBytes(value);
        return this;
      }

      /**
       * <code>string ssid = 2;</code>
       */
      public java.lang.String getSsid() {
        return instance.getSsid();
      }
      /**
       * <code>string ssid = 2;</code>
       */
      public com.google.protobuf.ByteString
          getSsidBytes() {
        return instance.getSsidBytes();
      }
      /**
       * <code>string ssid = 2;</code>
       */
      public Builder setSsid(
          java.lang.String value) {
        copyOnWrite();
        instance.setSsid(value);
        return this;
      }
      /**
       * <code>string ssid = 2;</code>
       */
      public Builder clearSsid() {
        copyOnWrite();
        instance.clearSsid();
        return this;
      }
      /**
       * <code>string ssid = 2;</code>
       */
      public Builder setSsidBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setSsidBytes(value);
        return this;
      }

      /**
       * <code>string bssid = 3;</code>
       */
      public java.lang.String getBssid() {
        return instance.getBssid();
      }
      /**
       * <code>string bssid = 3;</code>
       */
      public com.google.protobuf.ByteString
          getBssidBytes() {
        return instance.getBssidBytes();
      }
      /**
       * <code>string bssid = 3;</code>
       */
      public Builder setBssid(
          java.lang.String value) {
        copyOnWrite();
        instance.setBssid(value);
        return this;
      }
      /**
       * <code>string bssid = 3;</code>
       */
      public Builder clearBssid() {
        copyOnWrite();
        instance.clearBssid();
        return this;
      }
      /**
       * <code>string bssid = 3;</code>
       */
      public Builder setBssidBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setBssidBytes(value);
        return this;
      }

      /**
       * <code>string hotpwd = 4;</code>
       */
      public java.lang.String getHotpwd() {
        return instance.getHotpwd();
      }
      /**
       * <code>string hotpwd = 4;</code>
       */
      public com.google.protobuf.ByteString
          getHotpwdBytes() {
        return instance.getHotpwdBytes();
      }
      /**
       * <code>string hotpwd = 4;</code>
       */
      public Builder setHotpwd(
          java.lang.String value) {
        copyOnWrite();
        instance.setHotpwd(value);
        return this;
      }
      /**
       * <code>string hotpwd = 4;</code>
       */
      public Builder clearHotpwd() {
        copyOnWrite();
        instance.clearHotpwd();
        return this;
      }
      /**
       * <code>string hotpwd = 4;</code>
       */
      public Builder setHotpwdBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setHotpwdBytes(value);
        return this;
      }

      /**
       * <pre>
       *商铺id
       * </pre>
       *
       * <code>int64 shopId = 5;</code>
       */
      public long getShopId() {
        return instance.getShopId();
      }
      /**
       * <pre>
       *商铺id
       * </pre>
       *
       * <code>int64 shopId = 5;</code>
       */
      public Builder setShopId(long value) {
        // Each setter returns this so calls can be chained, as in
        // newBuilder().setSsid(s).setShopId(5).build().
        copyOnWrite();
        instance.setShopId(value);
        return this;
      }
      /**
       * <pre>
       *商铺id
       * </pre>
       *
       * <code>int64 shopId = 5;</code>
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
      // This is the single entry point through which the library asks for instances, builders,
      // merging, parsing and the parser. Any MethodToInvoke value without a case here ends in
      // UnsupportedOperationException.
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new HotSpotShareRequest();
        }
        case IS_INITIALIZED: {
          // A non-null result reports the message as initialized. With no required fields, there
          // is nothing to check.
          return DEFAULT_INSTANCE;
        }
        case MAKE_IMMUTABLE: {
          // There is nothing to freeze, because every field is a String or a long.
          return null;
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case VISIT: {
          GeneratedMessageLite.Visitor visitor =
              (GeneratedMessageLite.Visitor) arg0;
          HotSpotShareRequest other = (HotSpotShareRequest) arg1;
          // For each field, the visitor receives whether this and other hold a non-default value,
          // plus both values, and returns the value to keep. With the merging visitor, other's
          // value wins only when it is set, so a merge never clears a field.
          hotType_ = visitor.visitString(
              !hotType_.isEmpty(), hotType_,
              !other.hotType_.isEmpty(), other.hotType_);
          ssid_ = visitor.visitString(
              !ssid_.isEmpty(), ssid_,
              !other.ssid_.isEmpty(), other.ssid_);
          bssid_ = visitor.visitString(
              !bssid_.isEmpty(), bssid_,
              !other.bssid_.isEmpty(), other.bssid_);
          hotpwd_ = visitor.visitString(
              !hotpwd_.isEmpty(), hotpwd_,
              !other.hotpwd_.isEmpty(), other.hotpwd_);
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
          // Reads tag by tag until readTag returns 0 at the end of input. A tag is the field
          // number shifted left three bits plus the wire type, so 10 = 1<<3|2 (hotType as a
          // length-delimited string) and 40 = 5<<3|0 (shopId as a varint). A field that appears
          // twice overwrites its earlier value, so the last occurrence wins.
          while (!done) {
            try {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                default: {
                  // Other tags are handed to input.skipField, and a false result ends the loop.
                  if (!input.skipField(tag)) {
                    done = true;
                  }
                  break;
                }
                case 10: {
                  // readStringRequireUtf8 throws InvalidProtocolBufferException on malformed
                  // UTF-8, which ends the parse.
                  String s = input.readStringRequireUtf8();

                  hotType_ = s;
                  break;
                }
                case 18: {
                  String s = input.readStringRequireUtf8();

                  ssid_ = s;
                  break;
                }
                case 26: {
                  String s = input.readStringRequireUtf8();

                  bssid_ = s;
                  break;
                }
                case 34: {
                  String s = input.readStringRequireUtf8();

                  hotpwd_ = s;
                  break;
                }
                case 40: {

                  // Read as a varint. A shopId sent with another wire type, such as tag 41,
                  // doesn't match this case and is skipped by the default branch.
                  shopId_ = input.readInt64();
                  break;
                }
              }
            } catch (InvalidProtocolBufferException e) {
              // Both kinds of failure leave as RuntimeException. An IOException is first turned
              // into an InvalidProtocolBufferException, carrying its message.
              throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (IOException e) {
              throw new RuntimeException(
                  new InvalidProtocolBufferException(
                      e.getMessage()).setUnfinishedMessage(this));
            }
          }
        }
        // MERGE_FROM_STREAM falls into this case once its loop ends, so that call returns
        // DEFAULT_INSTANCE while the parsed values stay in this.
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          // PARSER is checked again inside the class lock, so racing threads store a single parser
          // and later calls skip the lock entirely.
          if (PARSER == null) {    synchronized (HotSpotShareRequest.class) {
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


    private static final HotSpotShareRequest DEFAULT_INSTANCE;
    static {
      // Created with "" and 0L in every field. Clear methods copy from this value, and every
      // builder and parse starts from it.
      HotSpotShareRequest defaultInstance = new HotSpotShareRequest();
      DEFAULT_INSTANCE = defaultInstance;
      // Marked immutable at class load, before any builder or parser can receive it.
      DEFAULT_INSTANCE.makeImmutable();
    }

    public static HotSpotShareRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    /**
     * Stays null until the first GET_PARSER request. It is volatile so that a read outside the
     * lock sees a fully built parser.
     */
    private static volatile Parser<HotSpotShareRequest> PARSER;

    public static Parser<HotSpotShareRequest> parser() {
      // getParserForType reaches the GET_PARSER case, so the parser is created lazily on first
      // use.
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}
