/*
 * Holds one photo record as a Thrift struct and converts it to and from a TProtocol stream. read
 * fills fields from the wire by field id and records in a presence array which of the three int
 * fields arrived, while write emits every field in id order. Object fields count as present only
 * when non-null, and equals, compareTo, write and toString all follow that rule. The int fields
 * are always written but are compared by presence only in compareTo. The TFieldIdEnum-based TBase
 * accessors and deepCopy and clear all throw.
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

public final class Photo implements Serializable, TBase {
    private static final TStruct STRUCT_DESC = new TStruct("Photo");
    /**
     * Each descriptor pairs a name with a Thrift wire type code (11 string, 12 struct, 8 i32) and
     * a field id. These ids and types must match the case labels and type checks in read, or each
     * side will skip the other's fields.
     */
    private static final TField ID_FIELD_DESC = new TField("id", (byte) 11, (short) 1);
    private static final TField COLLECTION_FIELD_DESC = new TField("collection", (byte) 12, (short) 2);
    private static final TField COLLECTION_INDEX_FIELD_DESC = new TField("collectionIndex", (byte) 8, (short) 3);
    private static final TField MEDIA_TYPE_FIELD_DESC = new TField("mediaType", (byte) 8, (short) 4);
    private static final TField URL_FIELD_DESC = new TField("url", (byte) 11, (short) 5);
    private static final TField WIDTH_FIELD_DESC = new TField("width", (byte) 8, (short) 6);
    private static final TField HEIGHT_FIELD_DESC = new TField("height", (byte) 8, (short) 7);
    private static final TField THUMB_URL_FIELD_DESC = new TField("thumb_url", (byte) 11, (short) 8);
    /**
     * Presence flags for the int fields: index 0 is collectionIndex, 1 is width and 2 is height.
     * Only read sets them. An object filled by assigning the public fields directly reports these
     * ints as unset to compareTo, which then never compares their values.
     */
    private boolean[] __isset_vector = new boolean[3];
    public String id;
    public Collection collection;
    public int collectionIndex;
    public MediaType mediaType;
    public String url;
    public int width;
    public int height;
    public String thumb_url;

    public final String getId() {
        return id;
    }

    /**
     * Presence of each object field is just a non-null check, and these private helpers feed
     * equals, compareTo, write and toString.
     */
    private boolean isSetId() {
        return id != null;
    }

    private boolean isSetCollection() {
        return collection != null;
    }

    public final MediaType getMediaType() {
        return mediaType;
    }

    private boolean isSetMediaType() {
        return mediaType != null;
    }

    private boolean isSetUrl() {
        return url != null;
    }

    private boolean isSetThumb_url() {
        return thumb_url != null;
    }

    public final boolean equals(final Object that) {
        return that == null ? false : that instanceof Photo ? this.equals((Photo) that) : false;
    }

    /**
     * Compares fields in id order and stops at the first mismatch. For each object field, both
     * absent counts as equal, one absent counts as unequal, and both present defers to that
     * field's equals. For example, ids null and null pass, but null against "a" fails. The int
     * fields are compared by raw value, and their presence flags play no part.
     */
    public final boolean equals(final Photo that) {
        boolean ret = false;
        if (that != null) {
            boolean this_present_id = this.isSetId();
            boolean that_present_id = that.isSetId();
            if (!(this_present_id || that_present_id) || this_present_id && that_present_id && this.id.equals(that.id)) {
                boolean this_present_collection = this.isSetCollection();
                boolean that_present_collection = that.isSetCollection();
                if (!(this_present_collection || that_present_collection) || this_present_collection && that_present_collection && this.collection.equals(that.collection)) {
                    if (this.collectionIndex == that.collectionIndex) {
                        boolean this_present_mediaType = this.isSetMediaType();
                        boolean that_present_mediaType = that.isSetMediaType();
                        if (!(this_present_mediaType || that_present_mediaType) || this_present_mediaType && that_present_mediaType && this.mediaType.equals(that.mediaType)) {
                            boolean this_present_url = this.isSetUrl();
                            boolean that_present_url = that.isSetUrl();
                            if (!(this_present_url || that_present_url) || this_present_url && that_present_url && this.url.equals(that.url)) {
                                if (this.width == that.width && this.height == that.height) {
                                    boolean this_present_thumb_url = this.isSetThumb_url();
                                    boolean that_present_thumb_url = that.isSetThumb_url();
                                    if (!(this_present_thumb_url || that_present_thumb_url) || this_present_thumb_url && that_present_thumb_url && this.thumb_url.equals(that.thumb_url)) {
                                        ret = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Every instance returns the same hash, which keeps hashCode consistent with equals because
     * equal photos always share a hash.
     */
    public final int hashCode() {
        return 0;
    }

    /**
     * Objects of different classes are ordered by class name. For two photos, each field in id
     * order is first compared by presence, then by value if both are set. Unset sorts before set
     * because TBaseHelper orders false before true. The first nonzero result wins, so a photo with
     * no id sorts before one with id "a" whatever the later fields hold.
     */
    public final int compareTo(Object otherObj) {
        if (!this.getClass().equals(otherObj.getClass())) {
            return this.getClass().getName().compareTo(otherObj.getClass().getName());
        }
        Photo other = (Photo) otherObj;
        int lastComparison = 0;
        lastComparison = TBaseHelper.compareTo(this.isSetId(), other.isSetId());
        if (lastComparison == 0) {
            if (this.isSetId()) {
                lastComparison = TBaseHelper.compareTo(this.id, other.id);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            lastComparison = TBaseHelper.compareTo(this.isSetCollection(), other.isSetCollection());
            if (lastComparison == 0) {
                if (this.isSetCollection()) {
                    // Ordering of the nested struct is delegated to Collection.compareTo.
                    lastComparison = this.collection.compareTo(other.collection);
                    if (lastComparison != 0) {
                        return lastComparison;
                    }
                }
                // Int fields use the flags from __isset_vector instead of null checks. Their
                // values are compared only when both flags are true, and a flag mismatch ends the
                // comparison with a nonzero result.
                lastComparison = TBaseHelper.compareTo(this.__isset_vector[0], other.__isset_vector[0]);
                if (lastComparison == 0) {
                    if (this.__isset_vector[0]) {
                        lastComparison = TBaseHelper.compareTo(this.collectionIndex, other.collectionIndex);
                        if (lastComparison != 0) {
                            return lastComparison;
                        }
                    }
                    lastComparison = TBaseHelper.compareTo(this.isSetMediaType(), other.isSetMediaType());
                    if (lastComparison == 0) {
                        if (this.isSetMediaType()) {
                            lastComparison = TBaseHelper.compareTo(this.mediaType, other.mediaType);
                            if (lastComparison != 0) {
                                return lastComparison;
                            }
                        }

                        lastComparison = TBaseHelper.compareTo(this.isSetUrl(), other.isSetUrl());
                        if (lastComparison == 0) {
                            if (this.isSetUrl()) {
                                lastComparison = TBaseHelper.compareTo(this.url, other.url);
                                if (lastComparison != 0) {
                                    return lastComparison;
                                }
                            }
                            lastComparison = TBaseHelper.compareTo(this.__isset_vector[1], other.__isset_vector[1]);
                            if (lastComparison == 0) {
                                if (this.__isset_vector[1]) {
                                    lastComparison = TBaseHelper.compareTo(this.width, other.width);
                                    if (lastComparison != 0) {
                                        return lastComparison;
                                    }
                                }

                                lastComparison = TBaseHelper.compareTo(this.__isset_vector[2], other.__isset_vector[2]);
                                if (lastComparison == 0) {
                                    if (this.__isset_vector[2]) {
                                        lastComparison = TBaseHelper.compareTo(this.height, other.height);
                                        if (lastComparison != 0) {
                                            return lastComparison;
                                        }
                                    }

                                    lastComparison = TBaseHelper.compareTo(this.isSetThumb_url(), other.isSetThumb_url());
                                    if (lastComparison == 0) {
                                        if (this.isSetThumb_url()) {
                                            lastComparison = TBaseHelper.compareTo(this.thumb_url, other.thumb_url);
                                            if (lastComparison != 0) {
                                                return lastComparison;
                                            }
                                        }
                                        lastComparison = 0;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return lastComparison;
    }

    /**
     * Reads field headers until the STOP marker (type 0) and dispatches on the field id. A field
     * with an unknown id, or with a wire type other than the one expected, is consumed by
     * TProtocolUtil.skip and discarded, so the stream stays aligned. Nothing is reset first, so
     * fields missing from the input keep whatever values the object already held.
     */
    public final void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();

        while (true) {
            field = iprot.readFieldBegin();
            if (field.type == 0) {
                iprot.readStructEnd();
                return;
            }

            switch (field.id) {
                case 1:
                    if (field.type == 11) {
                        this.id = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == 12) {
                        // A fresh Collection is allocated for each occurrence and replaces any
                        // earlier one. It then reads its own nested struct from the same protocol.
                        this.collection = new Collection();
                        this.collection.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == 8) {
                        this.collectionIndex = iprot.readI32();
                        // Marks collectionIndex as received; width and height set their own flags
                        // the same way below.
                        this.__isset_vector[0] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == 8) {
                        // The i32 is mapped to a MediaType through findByValue, and the raw
                        // integer itself is not kept.
                        this.mediaType = MediaType.findByValue(iprot.readI32());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5:
                    if (field.type == 11) {
                        this.url = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6:
                    if (field.type == 8) {
                        this.width = iprot.readI32();
                        this.__isset_vector[1] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 7:
                    if (field.type == 8) {
                        this.height = iprot.readI32();
                        this.__isset_vector[2] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 8:
                    if (field.type == 11) {
                        this.thumb_url = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
            }

            // Closes each field after its value is read or skipped, before the loop reads the next
            // header.
            iprot.readFieldEnd();
        }
    }

    /**
     * Writes fields in id order and ends with a STOP marker so the reader knows where the struct
     * ends. Null object fields are left out. collectionIndex, width and height are always written,
     * even when zero or never set, so read on the other side always receives them and sets their
     * presence flags.
     */
    public final void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (this.id != null) {
            oprot.writeFieldBegin(ID_FIELD_DESC);
            oprot.writeString(this.id);
            oprot.writeFieldEnd();
        }

        if (this.collection != null) {
            oprot.writeFieldBegin(COLLECTION_FIELD_DESC);
            this.collection.write(oprot);
            oprot.writeFieldEnd();
        }

        // Written unconditionally, so a default of 0 still goes on the wire as 0.
        oprot.writeFieldBegin(COLLECTION_INDEX_FIELD_DESC);
        oprot.writeI32(this.collectionIndex);
        oprot.writeFieldEnd();
        if (this.mediaType != null) {
            oprot.writeFieldBegin(MEDIA_TYPE_FIELD_DESC);
            oprot.writeI32(this.mediaType.getValue());
            oprot.writeFieldEnd();
        }

        if (this.url != null && this.isSetUrl()) {
            oprot.writeFieldBegin(URL_FIELD_DESC);
            oprot.writeString(this.url);
            oprot.writeFieldEnd();
        }

        oprot.writeFieldBegin(WIDTH_FIELD_DESC);
        oprot.writeI32(this.width);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(HEIGHT_FIELD_DESC);
        oprot.writeI32(this.height);
        oprot.writeFieldEnd();
        if (this.thumb_url != null && this.isSetThumb_url()) {
            oprot.writeFieldBegin(THUMB_URL_FIELD_DESC);
            oprot.writeString(this.thumb_url);
            oprot.writeFieldEnd();
        }

        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Builds a Photo(name:value, ...) string in field order. id, collection and mediaType print as
     * null when absent, but url and thumb_url are dropped entirely when null. For example, a photo
     * with only id "a" renders as Photo(id:a, collection:null, collectionIndex:0, mediaType:null,
     * width:0, height:0).
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer("Photo(");
        sb.append("id:");
        if (this.id == null) {
            sb.append("null");
        } else {
            sb.append(this.id);
        }

        sb.append(", ");
        sb.append("collection:");
        if (this.collection == null) {
            sb.append("null");
        } else {
            // The nested struct is rendered through its own toString.
            sb.append(this.collection);
        }

        sb.append(", ");
        sb.append("collectionIndex:");
        sb.append(this.collectionIndex);
        sb.append(", ");
        sb.append("mediaType:");
        if (this.mediaType == null) {
            sb.append("null");
        } else {
            sb.append(this.mediaType);
        }

        if (isSetUrl()) {
            sb.append(", ");
            sb.append("url:");
            if (this.url == null) {
                sb.append("null");
            } else {
                sb.append(this.url);
            }
        }

        sb.append(", ");
        sb.append("width:");
        sb.append(this.width);
        sb.append(", ");
        sb.append("height:");
        sb.append(this.height);
        if (isSetThumb_url()) {
            sb.append(", ");
            sb.append("thumb_url:");
            if (this.thumb_url == null) {
                sb.append("null");
            } else {
                sb.append(this.thumb_url);
            }
        }

        sb.append(")");
        return sb.toString();
    }

    // libthrift's TBase also asks for the field-enum accessors, which these structs don't use.
    public final TFieldIdEnum fieldForId(int fieldId) { throw new UnsupportedOperationException(); }
    public final boolean isSet(TFieldIdEnum field) { throw new UnsupportedOperationException(); }
    public final Object getFieldValue(TFieldIdEnum field) { throw new UnsupportedOperationException(); }
    public final void setFieldValue(TFieldIdEnum field, Object value) { throw new UnsupportedOperationException(); }
    public final TBase deepCopy() { throw new UnsupportedOperationException(); }
    public final void clear() { throw new UnsupportedOperationException(); }
}
