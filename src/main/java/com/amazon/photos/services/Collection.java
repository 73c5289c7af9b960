/*
 * Holds one collection descriptor of three optional strings, two flags and a size, and converts it
 * to and from the Thrift wire format by hand through read and write. Presence is tracked two ways:
 * a string field counts as set when non-null, while the two booleans and the int record presence
 * in a shared three-slot array that setters and read turn on and nothing turns off. equals,
 * compareTo, toString and write all consult these presence checks, so a field that was never set
 * is skipped in comparisons, printing and output. The exception is collectionSize, which equals,
 * write and toString always include.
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

public class Collection
        implements Serializable, TBase {

    public String collectionId;
    public String mediaProperty;
    public String mediaType;
    public boolean customDataSet;
    public boolean all;
    public int collectionSize;
    /**
     * Presence flags: index 0 is customDataSet, 1 is all and 2 is collectionSize. Primitives can't
     * be null, so this array is the only record that they were assigned, either through their
     * setters or by read.
     */
    private boolean[] __isset_vector = new boolean[3];
    /**
     * Each descriptor gives the wire name, Thrift type code and field id a value is written under.
     * read matches incoming fields by id and type code only, so ids 1 to 6 and these codes must
     * stay in step with the cases there.
     */
    private static final TStruct STRUCT_DESC =
            new TStruct("Collection");
    private static final TField COLLECTION_ID_FIELD_DESC =
            new TField("collectionId", (byte) 11, (short) 1);
    private static final TField MEDIA_PROPERTY_FIELD_DESC =
            new TField("mediaProperty", (byte) 11, (short) 2);
    private static final TField MEDIA_TYPE_FIELD_DESC =
            new TField("mediaType", (byte) 11, (short) 3);
    private static final TField CUSTOM_DATA_SET_FIELD_DESC =
            new TField("customDataSet", (byte) 2, (short) 4);
    private static final TField ALL_FIELD_DESC =
            new TField("all", (byte) 2, (short) 5);
    private static final TField COLLECTION_SIZE_FIELD_DESC =
            new TField("collectionSize", (byte) 8, (short) 6);

    public Collection() {
    }

    public final String getCollectionId() {
        return this.collectionId;
    }

    public final void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * A string field's presence is simply non-null, so setCollectionId(null) unsets it; the same
     * holds for the other two strings.
     */
    public final boolean isSetCollectionId() {
        return this.collectionId != null;
    }

    public final String getMediaProperty() {
        return this.mediaProperty;
    }

    public final void setMediaProperty(String mediaProperty) {
        this.mediaProperty = mediaProperty;
    }

    public final boolean isSetMediaProperty() {
        return this.mediaProperty != null;
    }

    public final String getMediaType() {
        return this.mediaType;
    }

    public final void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public final boolean isSetMediaType() {
        return this.mediaType != null;
    }

    /**
     * Takes no value: it can only turn the flag on and mark it present, so a false value that
     * counts as present reaches this field only through read.
     */
    public final void setCustomDataSet() {
        this.customDataSet = true;
        this.__isset_vector[0] = true;
    }

    public final boolean isSetCustomDataSet() {
        return this.__isset_vector[0];
    }

    public final void setAll() {
        this.all = true;
        this.__isset_vector[1] = true;
    }

    public final boolean isSetAll() {
        return this.__isset_vector[1];
    }

    public final int getCollectionSize() {
        return this.collectionSize;
    }

    /**
     * Marks the size present even when it is zero, which is how compareTo tells an explicit zero
     * from the default.
     */
    public final void setCollectionSize(int collectionSize) {
        this.collectionSize = collectionSize;
        this.__isset_vector[2] = true;
    }

    /**
     * Rejects null and other types, then defers to the typed overload.
     */
    public boolean equals(Object _that) {
        if ((_that == null) || (!(_that instanceof Collection))) {
            return false;
        }
        return equals((Collection) _that);
    }

    /**
     * Each optional field must be present on both sides or absent on both, and when present on
     * both the values must match. Example: one side with mediaType "x" and the other with null
     * returns false at the presence check before any string comparison.
     */
    public final boolean equals(Collection that) {
        if (that == null) {
            return false;
        }

        boolean this_present_collectionId = isSetCollectionId();
        boolean that_present_collectionId = that.isSetCollectionId();
        if ((this_present_collectionId) || (that_present_collectionId)) {
            if ((!this_present_collectionId) || (!that_present_collectionId)) {
                return false;
            }
            if (!this.collectionId.equals(that.collectionId)) {
                return false;
            }
        }

        boolean this_present_mediaProperty = isSetMediaProperty();
        boolean that_present_mediaProperty = that.isSetMediaProperty();
        if ((this_present_mediaProperty) || (that_present_mediaProperty)) {
            if ((!this_present_mediaProperty) || (!that_present_mediaProperty)) {
                return false;
            }
            if (!this.mediaProperty.equals(that.mediaProperty)) {
                return false;
            }
        }

        boolean this_present_mediaType = isSetMediaType();
        boolean that_present_mediaType = that.isSetMediaType();
        if ((this_present_mediaType) || (that_present_mediaType)) {
            if ((!this_present_mediaType) || (!that_present_mediaType)) {
                return false;
            }
            if (!this.mediaType.equals(that.mediaType)) {
                return false;
            }
        }

        boolean this_present_customDataSet = this.__isset_vector[0];
        boolean that_present_customDataSet = that.__isset_vector[0];
        if ((this_present_customDataSet) || (that_present_customDataSet)) {
            if ((!this_present_customDataSet) || (!that_present_customDataSet)) {
                return false;
            }
            if (this.customDataSet != that.customDataSet) {
                return false;
            }
        }

        boolean this_present_all = this.__isset_vector[1];
        boolean that_present_all = that.__isset_vector[1];
        if ((this_present_all) || (that_present_all)) {
            if ((!this_present_all) || (!that_present_all)) {
                return false;
            }
            if (this.all != that.all) {
                return false;
            }
        }


        // collectionSize is compared by value alone, ignoring its presence flag, so an unset size
        // and an explicitly set zero are equal here although compareTo orders them apart.
        if (this.collectionSize != that.collectionSize) {
            return false;
        }


        return true;
    }


    /**
     * Every instance hashes to the same value, which stays consistent with equals whatever fields
     * differ, but puts all instances in a single bucket of any hash-based collection.
     */
    public int hashCode() {
        return 0;
    }

    /**
     * Walks the fields in id order, comparing presence first (Boolean ordering, so unset sorts
     * before set) and letting the first difference decide. Objects of another class are ordered by
     * class name, and a null argument throws NullPointerException from getClass.
     */
    public int compareTo(Object otherObject) {
        if (!getClass().equals(otherObject.getClass())) {
            return getClass().getName().compareTo(otherObject.getClass().getName());
        }

        Collection typedOther = (Collection) otherObject;

        int lastComparison = 0;

        // Values are only compared when the field is set on both sides.
        lastComparison = TBaseHelper.compareTo(isSetCollectionId(), typedOther.isSetCollectionId());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetCollectionId()) {
            lastComparison = TBaseHelper.compareTo(this.collectionId, typedOther.collectionId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(isSetMediaProperty(), typedOther.isSetMediaProperty());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMediaProperty()) {
            lastComparison = TBaseHelper.compareTo(this.mediaProperty, typedOther.mediaProperty);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(isSetMediaType(), typedOther.isSetMediaType());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMediaType()) {
            lastComparison = TBaseHelper.compareTo(this.mediaType, typedOther.mediaType);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(this.__isset_vector[0], typedOther.__isset_vector[0]);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.__isset_vector[0]) {
            lastComparison = TBaseHelper.compareTo(this.customDataSet, typedOther.customDataSet);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(this.__isset_vector[1], typedOther.__isset_vector[1]);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.__isset_vector[1]) {
            lastComparison = TBaseHelper.compareTo(this.all, typedOther.all);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Unlike equals, the size's presence flag takes part here, so an unset size sorts before
        // an explicit zero.
        lastComparison = TBaseHelper.compareTo(this.__isset_vector[2], typedOther.__isset_vector[2]);
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.__isset_vector[2]) {
            lastComparison = TBaseHelper.compareTo(this.collectionSize, typedOther.collectionSize);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Reads fields until the stop marker (type 0), dispatching on field id. A known id with the
     * wrong type code and any unknown id are skipped, so extra or mismatched fields from the peer
     * are tolerated rather than failing. Nothing is reset first, so fields absent from the stream
     * keep their current values, and a repeated id overwrites the earlier one.
     */
    public void read(TProtocol iprot)
            throws TException {
        TField __field;

        iprot.readStructBegin();
        while (true) {
            __field = iprot.readFieldBegin();
            if (__field.type == 0) {
                break;
            }
            switch (__field.id) {
                case 1:
                    // Type code 11 is Thrift's string type; 2 below is bool and 8 is a 32-bit int.
                    if (__field.type == 11) {
                        this.collectionId = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, __field.type);
                    }

                    break;

                case 2:
                    if (__field.type == 11) {
                        this.mediaProperty = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, __field.type);
                    }

                    break;

                case 3:
                    if (__field.type == 11) {
                        this.mediaType = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, __field.type);
                    }

                    break;

                case 4:
                    if (__field.type == 2) {
                        this.customDataSet = iprot.readBool();
                        // Primitives need their presence flag set alongside the value, otherwise
                        // write, equals and toString would treat the value just read as absent.
                        this.__isset_vector[0] = true;
                    } else {
                        TProtocolUtil.skip(iprot, __field.type);
                    }

                    break;

                case 5:
                    if (__field.type == 2) {
                        this.all = iprot.readBool();
                        this.__isset_vector[1] = true;
                    } else {
                        TProtocolUtil.skip(iprot, __field.type);
                    }

                    break;

                case 6:
                    if (__field.type == 8) {
                        this.collectionSize = iprot.readI32();
                        this.__isset_vector[2] = true;
                    } else {
                        TProtocolUtil.skip(iprot, __field.type);
                    }

                    break;

                default:
                    TProtocolUtil.skip(iprot, __field.type);

            }

            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    /**
     * Writes only present fields, in id order, then the stop marker that read relies on to end its
     * loop.
     */
    public void write(TProtocol oprot)
            throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if ((this.collectionId != null) && (isSetCollectionId())) {
            oprot.writeFieldBegin(COLLECTION_ID_FIELD_DESC);
            oprot.writeString(this.collectionId);
            oprot.writeFieldEnd();
        }
        if ((this.mediaProperty != null) && (isSetMediaProperty())) {
            oprot.writeFieldBegin(MEDIA_PROPERTY_FIELD_DESC);
            oprot.writeString(this.mediaProperty);
            oprot.writeFieldEnd();
        }
        if ((this.mediaType != null) && (isSetMediaType())) {
            oprot.writeFieldBegin(MEDIA_TYPE_FIELD_DESC);
            oprot.writeString(this.mediaType);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[0]) {
            oprot.writeFieldBegin(CUSTOM_DATA_SET_FIELD_DESC);
            oprot.writeBool(this.customDataSet);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[1]) {
            oprot.writeFieldBegin(ALL_FIELD_DESC);
            oprot.writeBool(this.all);
            oprot.writeFieldEnd();
        }
        // collectionSize is written unconditionally, so reading any written struct back marks the
        // size present even if it was never set on the sender.
        oprot.writeFieldBegin(COLLECTION_SIZE_FIELD_DESC);
        oprot.writeI32(this.collectionSize);
        oprot.writeFieldEnd();

        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Builds Collection(name:value, ...) from present fields, using first so a comma goes only
     * between entries. collectionSize always ends the list: an instance with only mediaType "m"
     * prints Collection(mediaType:m, collectionSize:0).
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("Collection(");
        boolean first = true;
        if (isSetCollectionId()) {
            sb.append("collectionId:");
            if (this.collectionId == null) {
                sb.append("null");
            } else {
                sb.append(this.collectionId);
            }
            first = false;
        }
        if (isSetMediaProperty()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("mediaProperty:");
            if (this.mediaProperty == null) {
                sb.append("null");
            } else {
                sb.append(this.mediaProperty);
            }
            first = false;
        }
        if (isSetMediaType()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("mediaType:");
            if (this.mediaType == null) {
                sb.append("null");
            } else {
                sb.append(this.mediaType);
            }
            first = false;
        }
        if (this.__isset_vector[0]) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("customDataSet:");
            sb.append(this.customDataSet);
            first = false;
        }
        if (this.__isset_vector[1]) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("all:");
            sb.append(this.all);
            first = false;
        }
        // Adds the separator only when an earlier field was printed, so an otherwise empty
        // instance prints Collection(collectionSize:0).
        if (!first) {
            sb.append(", ");
        }
        sb.append("collectionSize:");
        sb.append(this.collectionSize);
        sb.append(")");
        return sb.toString();
    }

    // libthrift's TBase also asks for the field-enum accessors, which these structs don't use.
    public TFieldIdEnum fieldForId(int fieldId) { throw new UnsupportedOperationException(); }
    public boolean isSet(TFieldIdEnum field) { throw new UnsupportedOperationException(); }
    public Object getFieldValue(TFieldIdEnum field) { throw new UnsupportedOperationException(); }
    public void setFieldValue(TFieldIdEnum field, Object value) { throw new UnsupportedOperationException(); }
    public TBase deepCopy() { throw new UnsupportedOperationException(); }
    public void clear() { throw new UnsupportedOperationException(); }
}
