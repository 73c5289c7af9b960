/*
 * Holds one Thrift message: a device id and a main photo, with optional left and right photos.
 * read and write map fields to ids 1 to 4; read skips unknown ids and fields whose type doesn't
 * match. write leaves out null fields. equals, compareTo and toString treat a null field as unset.
 */
package com.amazon.photos.services;

import java.io.Serializable;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

public final class AddPhoto implements Serializable, TBase  
{
  private static final TStruct STRUCT_DESC = new TStruct("AddPhoto");
  
  /**
   * Field ids and type codes here must match the cases in read, or written data will be skipped
   * when it is read back.
   */
  private static final TField DEVICE_UUID_FIELD_DESC = new TField("deviceUUID", (byte)11, (short)1);
  private static final TField PHOTO_FIELD_DESC = new TField("photo", (byte)12, (short)2);
  private static final TField LEFT_PHOTO_FIELD_DESC = new TField("leftPhoto", (byte)12, (short)3);
  private static final TField RIGHT_PHOTO_FIELD_DESC = new TField("rightPhoto", (byte)12, (short)4);
  /**
   * Public and mutable; null means unset, and write leaves unset fields out.
   */
  public String deviceUUID;
  public Photo photo;
  public Photo leftPhoto;
  public Photo rightPhoto;
  
  public AddPhoto() {}
  
  /**
   * Sets only the device id and main photo; the side photos stay unset until their setters are
   * called.
   */
  public AddPhoto(String deviceUUID, Photo photo)
  {
    this();
    this.deviceUUID = deviceUUID;
    this.photo = photo;
  }
  
  private boolean isSetDeviceUUID() { return this.deviceUUID != null; }
  
  public final Photo getPhoto() { return this.photo; }
  
  private boolean isSetPhoto() { return this.photo != null; }
  
  public final void setLeftPhoto(Photo left_photo) { this.leftPhoto = left_photo; }
  
  private boolean isSetLeftPhoto() { return this.leftPhoto != null; }
  
  public final void setRightPhoto(Photo right_photo) { this.rightPhoto = right_photo; }
  
  private boolean isSetRightPhoto() { return this.rightPhoto != null; }
  
  public final boolean equals(Object that)
  {
    if (that == null) return false; if ((that instanceof AddPhoto)) return equals((AddPhoto)that); return false;
  }
  
  public final boolean equals(AddPhoto that) {
    if (that == null) return false;
    boolean this_present_deviceUUID = isSetDeviceUUID();boolean that_present_deviceUUID = that.isSetDeviceUUID();
    // A field matches only when it is unset on both sides or set on both and equal; a field set on
    // one side only makes the objects unequal.
    if ((this_present_deviceUUID == true) || (that_present_deviceUUID == true)) { if ((this_present_deviceUUID != true) || (that_present_deviceUUID != true) || (!this.deviceUUID.equals(that.deviceUUID))) return false; }
    boolean this_present_photo = isSetPhoto();boolean that_present_photo = that.isSetPhoto();
    if ((this_present_photo == true) || (that_present_photo == true)) { if ((this_present_photo != true) || (that_present_photo != true) || (!this.photo.equals(that.photo))) return false; }
    boolean this_present_leftPhoto = isSetLeftPhoto();boolean that_present_leftPhoto = that.isSetLeftPhoto();
    if ((this_present_leftPhoto == true) || (that_present_leftPhoto == true)) { if ((this_present_leftPhoto != true) || (that_present_leftPhoto != true) || (!this.leftPhoto.equals(that.leftPhoto))) return false; }
    boolean this_present_rightPhoto = isSetRightPhoto();boolean that_present_rightPhoto = that.isSetRightPhoto();
    if ((this_present_rightPhoto == true) || (that_present_rightPhoto == true)) { if ((this_present_rightPhoto != true) || (that_present_rightPhoto != true) || (!this.rightPhoto.equals(that.rightPhoto))) return false;  }
    return true;
  }
  
  /**
   * Every instance returns 0, which keeps hashCode consistent with equals.
   */
  public final int hashCode() { return 0; }
  
  /**
   * o must not be null. Objects of different classes are ordered by class name. Otherwise fields
   * are compared in id order, presence first: for example, an instance without deviceUUID sorts
   * before one that has it, and values are compared only when both sides are set.
   */
  public final int compareTo(Object o)
  {
    if (!getClass().equals(o.getClass())) {
      return getClass().getName().compareTo(o.getClass().getName());
    }
    
    AddPhoto typedOther = (AddPhoto)o;
    
    int lastComparison = 0;
    
    lastComparison = TBaseHelper.compareTo(isSetDeviceUUID(), typedOther.isSetDeviceUUID());
    if (lastComparison != 0) {
      return lastComparison;
    }
    
    if (isSetDeviceUUID()) {
      lastComparison = TBaseHelper.compareTo(this.deviceUUID, typedOther.deviceUUID);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = TBaseHelper.compareTo(isSetPhoto(), typedOther.isSetPhoto());
    if (lastComparison != 0) {
      return lastComparison;
    }
    
    if (isSetPhoto()) {
      lastComparison = this.photo.compareTo(typedOther.photo);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = TBaseHelper.compareTo(isSetLeftPhoto(), typedOther.isSetLeftPhoto());
    if (lastComparison != 0) {
      return lastComparison;
    }
    
    if (isSetLeftPhoto()) {
      lastComparison = this.leftPhoto.compareTo(typedOther.leftPhoto);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = TBaseHelper.compareTo(isSetRightPhoto(), typedOther.isSetRightPhoto());
    if (lastComparison != 0) {
      return lastComparison;
    }
    
    if (isSetRightPhoto()) {
      lastComparison = this.rightPhoto.compareTo(typedOther.rightPhoto);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }
  
  /**
   * Reads fields until the stop marker. Each struct field gets a fresh Photo; fields absent from
   * the input keep their current values.
   */
  public final void read(TProtocol iprot) throws TException
  {
    iprot.readStructBegin();
    for (;;)
    {
      TField field = iprot.readFieldBegin();
      // A type of 0 is Thrift's stop marker, which write emits through writeFieldStop.
      if (field.type == 0) {
        break;
      }
      switch (field.id) {
      case 1: 
        if (field.type == 11) {
          this.deviceUUID = iprot.readString();
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        break;
      case 2: 
        if (field.type == 12) {
          this.photo = new Photo();
          this.photo.read(iprot);
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        break;
      case 3: 
        if (field.type == 12) {
          this.leftPhoto = new Photo();
          this.leftPhoto.read(iprot);
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        break;
      case 4: 
        if (field.type == 12) {
          this.rightPhoto = new Photo();
          this.rightPhoto.read(iprot);
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        break;
      default: 
        // Unknown ids are skipped, so data carrying extra fields can still be read.
        TProtocolUtil.skip(iprot, field.type);
      }
      // Each field, including skipped ones, is closed before the next one is read.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }
  
  /**
   * Writes only the non-null fields, in id order, then the stop marker that ends read's loop.
   */
  public final void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    if (this.deviceUUID != null) {
      oprot.writeFieldBegin(DEVICE_UUID_FIELD_DESC);
      oprot.writeString(this.deviceUUID);
      oprot.writeFieldEnd();
    }
    if (this.photo != null) {
      oprot.writeFieldBegin(PHOTO_FIELD_DESC);
      this.photo.write(oprot);
      oprot.writeFieldEnd();
    }
    if ((this.leftPhoto != null) && (isSetLeftPhoto())) {
      oprot.writeFieldBegin(LEFT_PHOTO_FIELD_DESC);
      this.leftPhoto.write(oprot);
      oprot.writeFieldEnd();
    }
    if ((this.rightPhoto != null) && (isSetRightPhoto())) {
      oprot.writeFieldBegin(RIGHT_PHOTO_FIELD_DESC);
      this.rightPhoto.write(oprot);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }
  
  /**
   * Both deviceUUID and photo are always printed, even when null; the side photos appear only when
   * set.
   */
  public final String toString() {
    StringBuffer sb = new StringBuffer("AddPhoto(");
    sb.append("deviceUUID:");
    if (this.deviceUUID == null) {
      sb.append("null");
    } else {
      sb.append(this.deviceUUID);
    }
    sb.append(", ");
    sb.append("photo:");
    if (this.photo == null) {
      sb.append("null");
    } else {
      sb.append(this.photo);
    }
    if (isSetLeftPhoto()) {
      sb.append(", ");
      sb.append("leftPhoto:");
      if (this.leftPhoto == null) {
        sb.append("null");
      } else {
        sb.append(this.leftPhoto);
      }
    }
    if (isSetRightPhoto()) {
      sb.append(", ");
      sb.append("rightPhoto:");
      if (this.rightPhoto == null) {
        sb.append("null");
      } else {
        sb.append(this.rightPhoto);
      }
    }
    sb.append(")");
    return sb.toString();
  }

  // libthrift's TBase also asks for the field-enum accessors, which these structs don't use.
  public final TFieldIdEnum fieldForId(int fieldId) { throw new UnsupportedOperationException(); }
  /**
   * Each of these field-enum and copy operations throws, so callers must read and write the public
   * fields directly.
   */
  public final boolean isSet(TFieldIdEnum field) { throw new UnsupportedOperationException(); }
  public final Object getFieldValue(TFieldIdEnum field) { throw new UnsupportedOperationException(); }
  public final void setFieldValue(TFieldIdEnum field, Object value) { throw new UnsupportedOperationException(); }
  public final TBase deepCopy() { throw new UnsupportedOperationException(); }
  public final void clear() { throw new UnsupportedOperationException(); }
}
