/*
 * Static helper for comparing objects that may be null; the private constructor prevents
 * instances.
 */
package com.amazon.identity.auth.device.utils;

public final class GenericUtils {
    private GenericUtils() {}

    /**
     * Null-safe equals: two nulls are equal, and a null never equals a non-null object.
     */
    public static boolean equals(final Object lhs, final Object rhs) {
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }
}
