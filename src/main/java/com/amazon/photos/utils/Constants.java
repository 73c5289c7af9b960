/*
 * Holds app-wide constants; the set of characters refused in album names is wrapped unmodifiable,
 * so no caller can add or remove one.
 */
package com.amazon.photos.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Constants {

    /**
     * Characters that an album name may not hold, since the cloud drive keeps albums as folders.
     */
    public static final Set<Character> BANNED_NAME_CHARACTERS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList('/', '\\', ':', '*', '?', '"', '<', '>', '|')));

    /**
     * Private, so the class is never instantiated.
     */
    private Constants() {
    }
}
