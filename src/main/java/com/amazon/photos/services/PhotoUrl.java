/*
 * Carries one media item's link data between devices as a Thrift struct with four optional fields:
 * a url, an id, a MediaType and a thumbnail url. A field counts as absent when it is null. read
 * fills the public fields from a TProtocol one field at a time, and write emits only the non-null
 * ones, so nulls survive a round trip. equals and compareTo walk the fields in the same order
 * (url, id, mediaType, thumb_url) and check presence before value. The TFieldIdEnum accessors
 * throw, so callers work with the public fields directly.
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
import org.apache.thrift.protocol.TType;

public final class PhotoUrl implements Serializable, TBase {
    /**
     * Each descriptor gives a field's name, wire id and type. The ids 1 to 4 must match the case
     * labels in read, or fields written by write would be skipped when read back.
     */
    private static final TStruct STRUCT_DESC = new TStruct("PhotoUrl");
    private static final TField URL_FIELD_DESC = new TField("url", TType.STRING, (short)1);
    private static final TField ID_FIELD_DESC = new TField("id", TType.STRING, (short)2);
    private static final TField MEDIA_TYPE_FIELD_DESC = new TField("mediaType", TType.I32, (short)3);
    private static final TField THUMB_URL_FIELD_DESC = new TField("thumb_url", TType.STRING, (short)4);
    /**
     * These fields are public and unguarded. Assigning null to one unsets it, and write then omits
     * it.
     */
    public String url;
    public String id;
    public MediaType mediaType;
    public String thumb_url;

    /**
     * A field is set exactly when it is non-null; no separate set-flags are kept.
     */
    private boolean isSetUrl() {
        return this.url != null;
    }

    private boolean isSetId() {
        return this.id != null;
    }

    private boolean isSetMediaType() {
        return this.mediaType != null;
    }

    private boolean isSetThumb_url() {
        return this.thumb_url != null;
    }

    /**
     * Anything that is not a PhotoUrl, null included, is unequal; otherwise the typed overload
     * decides.
     */
    public final boolean equals(Object that) {
        return that == null ? false : (that instanceof PhotoUrl ? this.equals((PhotoUrl)that) : false);
    }

    /**
     * For each field, both sides must be absent, or both present and equal. For example, url null
     * here and "a" there returns false before id is examined, while null on both sides moves on to
     * the next field.
     */
    public final boolean equals(PhotoUrl that) {
        if (that == null) {
            return false;
        } else {
            boolean this_present_url = this.isSetUrl();
            boolean that_present_url = that.isSetUrl();
            if (this_present_url || that_present_url) {
                if (!this_present_url || !that_present_url) {
                    return false;
                }

                if (!this.url.equals(that.url)) {
                    return false;
                }
            }

            boolean this_present_id = this.isSetId();
            boolean that_present_id = that.isSetId();
            if (this_present_id || that_present_id) {
                if (!this_present_id || !that_present_id) {
                    return false;
                }

                if (!this.id.equals(that.id)) {
                    return false;
                }
            }

            boolean this_present_mediaType = this.isSetMediaType();
            boolean that_present_mediaType = that.isSetMediaType();
            if (this_present_mediaType || that_present_mediaType) {
                if (!this_present_mediaType || !that_present_mediaType) {
                    return false;
                }

                if (!this.mediaType.equals(that.mediaType)) {
                    return false;
                }
            }

            boolean this_present_thumb_url = this.isSetThumb_url();
            boolean that_present_thumb_url = that.isSetThumb_url();
            // The last field returns directly: both absent here means every field has matched.
            if (!this_present_thumb_url && !that_present_thumb_url) {
                return true;
            } else if (!this_present_thumb_url || !that_present_thumb_url) {
                return false;
            } else {
                return this.thumb_url.equals(that.thumb_url);
            }
        }
    }

    public final int hashCode() {
        return 0;
    }

    /**
     * Orders first by class name when the classes differ, then field by field. For each field, an
     * unset value sorts before a set one, because TBaseHelper compares booleans with false below
     * true; values are compared only when both are set. For example, url null against url "x"
     * gives a negative result whatever the other fields hold.
     */
    public final int compareTo(Object otherObject) {
        if (!this.getClass().equals(otherObject.getClass())) {
            return this.getClass().getName().compareTo(otherObject.getClass().getName());
        } else {
            PhotoUrl other = (PhotoUrl)otherObject;
            int lastComparison = TBaseHelper.compareTo(this.isSetUrl(), other.isSetUrl());
            if (lastComparison != 0) {
                return lastComparison;
            } else {
                if (this.isSetUrl()) {
                    lastComparison = TBaseHelper.compareTo(this.url, other.url);
                    if (lastComparison != 0) {
                        return lastComparison;
                    }
                }

                lastComparison = TBaseHelper.compareTo(this.isSetId(), other.isSetId());
                if (lastComparison != 0) {
                    return lastComparison;
                } else {
                    if (this.isSetId()) {
                        lastComparison = TBaseHelper.compareTo(this.id, other.id);
                        if (lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    lastComparison = TBaseHelper.compareTo(this.isSetMediaType(), other.isSetMediaType());
                    if (lastComparison != 0) {
                        return lastComparison;
                    } else {
                        if (this.isSetMediaType()) {
                            // The casts let TBaseHelper's Comparable overload compare the two
                            // MediaType values.
                            lastComparison = TBaseHelper.compareTo((Comparable)this.mediaType, (Comparable)other.mediaType);
                            if (lastComparison != 0) {
                                return lastComparison;
                            }
                        }

                        lastComparison = TBaseHelper.compareTo(this.isSetThumb_url(), other.isSetThumb_url());
                        if (lastComparison != 0) {
                            return lastComparison;
                        } else {
                            if (this.isSetThumb_url()) {
                                lastComparison = TBaseHelper.compareTo(this.thumb_url, other.thumb_url);
                                if (lastComparison != 0) {
                                    return lastComparison;
                                }
                            }

                            return 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads fields until the stop field, type 0. A known id is stored only if its wire type
     * matches the declared one. Anything else, unknown ids included, is skipped with
     * TProtocolUtil.skip, which keeps the stream aligned on the next field. Fields missing from
     * the input keep their current values, so reading into a used instance can mix old and new
     * data.
     */
    public final void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        TField field = iprot.readFieldBegin();

        while(true) {
            while(field.type != 0) {
                switch(field.id) {
                    case 1:
                        // 11 is TType.STRING, the type URL_FIELD_DESC declares for this id.
                        if (field.type == 11) {
                            this.url = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 2:
                        if (field.type == 11) {
                            this.id = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 3:
                        // 8 is TType.I32; the integer is mapped back to a MediaType through
                        // findByValue.
                        if (field.type == 8) {
                            this.mediaType = MediaType.findByValue(iprot.readI32());
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    case 4:
                        if (field.type == 11) {
                            this.thumb_url = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                }

                // readFieldEnd must follow every field, skipped ones included, before the next
                // header is read.
                iprot.readFieldEnd();
                field = iprot.readFieldBegin();
            }

            // The outer loop runs only once: reaching the stop field ends the struct and returns.
            iprot.readStructEnd();
            return;
        }
    }

    /**
     * Emits the non-null fields in id order, then the stop marker that read relies on to end its
     * loop. mediaType goes out as the integer from getValue.
     */
    public final void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (this.url != null) {
            oprot.writeFieldBegin(URL_FIELD_DESC);
            oprot.writeString(this.url);
            oprot.writeFieldEnd();
        }

        if (this.id != null) {
            oprot.writeFieldBegin(ID_FIELD_DESC);
            oprot.writeString(this.id);
            oprot.writeFieldEnd();
        }

        if (this.mediaType != null) {
            oprot.writeFieldBegin(MEDIA_TYPE_FIELD_DESC);
            oprot.writeI32(this.mediaType.getValue());
            oprot.writeFieldEnd();
        }

        if (this.thumb_url != null && this.isSetThumb_url()) {
            oprot.writeFieldBegin(THUMB_URL_FIELD_DESC);
            oprot.writeString(this.thumb_url);
            oprot.writeFieldEnd();
        }

        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Prints url, id and mediaType even when null, but leaves thumb_url out entirely unless it is
     * set. For example: PhotoUrl(url:a, id:null, mediaType:null).
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer("PhotoUrl(");
        sb.append("url:");
        if (this.url == null) {
            sb.append("null");
        } else {
            sb.append(this.url);
        }

        sb.append(", ");
        sb.append("id:");
        if (this.id == null) {
            sb.append("null");
        } else {
            sb.append(this.id);
        }

        sb.append(", ");
        sb.append("mediaType:");
        if (this.mediaType == null) {
            sb.append("null");
        } else {
            sb.append(this.mediaType);
        }

        if (this.isSetThumb_url()) {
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
