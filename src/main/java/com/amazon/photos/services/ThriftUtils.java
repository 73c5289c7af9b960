/*
 * Turns a Collection struct into one identifying string, taken from whichever of its fields is
 * found set first.
 */
package com.amazon.photos.services;

/**
 * Helpers for the photo service's thrift structs.
 */
public final class ThriftUtils {
    private ThriftUtils() {
    }

    /**
     * Names a collection by the one field that identifies it (tag id, media property, media type,
     * all or custom data set), as the gallery sets it; null when none is set.
     */
    public static String getIdentifierFromCollection(Collection collection) {
        // The checks run in a fixed order, so the first set field wins: a collection with both
        // mediaType and all set yields its mediaType, and a null collection throws
        // NullPointerException here.
        if (collection.isSetCollectionId()) {
            return collection.getCollectionId();
        } else if (collection.isSetMediaProperty()) {
            return collection.getMediaProperty();
        } else if (collection.isSetMediaType()) {
            return collection.getMediaType();
        } else if (collection.isSetAll()) {
            return "all";
        } else if (collection.isSetCustomDataSet()) {
            return "custom";
        }
        return null;
    }
}
