/*
 * T is not used at runtime; it only lets getBean and putBean check types at compile time.
 */
package com.amazon.gallery.foundation.utils.di;

/**
 * Names a bean and its type. Keys are compared by identity: each constant in Keys or AppKeys is
 * its own key, and the name is only shown in logs.
 */
public final class BeanKey<T> {

    private final String name;

    public BeanKey(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
