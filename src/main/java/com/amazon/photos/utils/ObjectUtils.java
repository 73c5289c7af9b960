/*
 * Compares two objects that may be null, using the first one's equals when it isn't null.
 */
package com.amazon.photos.utils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * @return whether both are null, or both are equal.
     */
    public static boolean equalsNullCheck(@CheckForNull final Object a, @CheckForNull final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
