/*
 * Immutable holder whose value, possibly null, is fixed by the constructor.
 */
package com.amazon.identity.auth.device.framework;

/**
 * Holds a value that may be null, so that a cache can store a null result.
 */
public final class Value<T> {
    private final T mValue;

    public Value(final T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }
}
