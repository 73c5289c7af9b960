/*
 * Each constant carries the i32 it is sent as, and getValue and findByValue convert in both
 * directions.
 */
package com.amazon.photos.services;

import org.apache.thrift.TEnum;

/**
 * Thrift enum for the kind of item a Photo or PhotoUrl carries, sent on the wire as its i32
 * value.
 */
public enum MediaType implements TEnum {
    PHOTO(0),
    VIDEO(1);

    private final int value;

    MediaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a value this side doesn't know.
     */
    public static MediaType findByValue(int value) {
        // Only 0 and 1 are known; any other value gives null, which Values then treats as an unset
        // field.
        switch (value) {
            case 0:
                return PHOTO;
            case 1:
                return VIDEO;
            default:
                return null;
        }
    }
}
