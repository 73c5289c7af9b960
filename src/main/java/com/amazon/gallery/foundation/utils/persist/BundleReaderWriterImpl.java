/*
 * Reads and writes nested saved state inside an Android Bundle by keeping a stack of the Bundles
 * entered, with the root at the bottom. beginObject descends into a child Bundle, creating it if
 * absent, and endObject pops back out. Every get and put acts on the Bundle on top. A second stack
 * of names runs in step with the Bundle stack, so endObject can check that begin and end calls
 * nest properly.
 */
package com.amazon.gallery.foundation.utils.persist;

import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Saved state in a Bundle; each object is a Bundle in its parent under the object's name.
 */
public final class BundleReaderWriterImpl implements ReaderWriter {

    /**
     * The top is the current object. The root pushed by the constructor has no entry in names, so
     * endObject with nothing begun sees a null peek, fails the equals test and throws.
     */
    private final Deque<Bundle> objects = new ArrayDeque<Bundle>();
    private final Deque<String> names = new ArrayDeque<String>();

    public BundleReaderWriterImpl(Bundle bundle) {
        objects.push(bundle);
    }

    @Override
    public ReaderWriter beginObject(String name) {
        // Reads and writes share this path. A missing child is created and stored at once, so even
        // a caller that only reads leaves an empty Bundle behind under the name.
        Bundle object = objects.peek().getBundle(name);
        if (object == null) {
            object = new Bundle();
            objects.peek().putBundle(name, object);
        }
        objects.push(object);
        names.push(name);
        return this;
    }

    /**
     * Leaves the object, which must be the one begun last.
     */
    @Override
    public ReaderWriter endObject(String name) {
        if (!name.equals(names.peek())) {
            throw new IllegalStateException("Ending " + name + " inside " + names.peek());
        }
        names.pop();
        objects.pop();
        return this;
    }

    @Override
    public int getInt(String key) {
        // Bundle returns 0 for a missing key or a value of another type, matching Reader's
        // contract.
        return objects.peek().getInt(key);
    }

    @Override
    public float getFloat(String key) {
        return objects.peek().getFloat(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return objects.peek().getString(key, defaultValue);
    }

    @Override
    public ReaderWriter putInt(String key, int value) {
        objects.peek().putInt(key, value);
        return this;
    }

    @Override
    public ReaderWriter putFloat(String key, float value) {
        objects.peek().putFloat(key, value);
        return this;
    }

    @Override
    public ReaderWriter putString(String key, String value) {
        objects.peek().putString(key, value);
        return this;
    }
}
