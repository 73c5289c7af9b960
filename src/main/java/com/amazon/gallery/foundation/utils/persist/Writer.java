/*
 * The write half of the saved-state interfaces. Every method returns the writer so that calls
 * chain.
 */
package com.amazon.gallery.foundation.utils.persist;

/**
 * Writes state to save: values by key, in nested objects that are begun and ended by name.
 */
public interface Writer {
    /**
     * Enters the object, made if it is new; later writes go to it until it is ended.
     */
    Writer beginObject(String name);

    Writer endObject(String name);

    /**
     * In BundleReaderWriterImpl, a put under a key already present replaces its value.
     */
    Writer putInt(String key, int value);

    Writer putFloat(String key, float value);

    Writer putString(String key, String value);
}
