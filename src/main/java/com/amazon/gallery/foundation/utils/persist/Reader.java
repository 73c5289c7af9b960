/*
 * The read half of the saved-state interfaces; BundleReaderWriterImpl implements it over nested
 * Bundles.
 */
package com.amazon.gallery.foundation.utils.persist;

/**
 * Reads saved state: values by key, in nested objects that are begun and ended by name.
 */
public interface Reader {
    /**
     * Enters the object; later reads are from it until it is ended.
     */
    Reader beginObject(String name);

    /**
     * Leaves the object begun last. BundleReaderWriterImpl checks the name against it and throws
     * IllegalStateException on a mismatch.
     */
    Reader endObject(String name);

    /**
     * The value under the key, or 0.
     */
    int getInt(String key);

    /**
     * The value under the key, or 0.
     */
    float getFloat(String key);

    String getString(String key, String defaultValue);
}
