// Stand-in for the Aviary photo editor SDK's StringUtils: string hashing.
package com.aviary.android.feather.headless.utils;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public final class StringUtils {
    private StringUtils() {
    }

    /** The SHA-256 of the string's UTF-8 bytes, in lower-case hex. */
    public static String getSha256(final String value) {
        return Hashing.sha256().hashString(value, StandardCharsets.UTF_8).toString();
    }
}
