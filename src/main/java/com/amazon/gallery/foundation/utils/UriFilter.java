/*
 * Masks media-create request paths: anything after the fixed customer prefix becomes asterisks of
 * equal length.
 */
package com.amazon.gallery.foundation.utils;

import org.apache.commons.lang3.StringUtils;

public final class UriFilter {
    public static String filter(String uri) {
        if (uri != null && uri.startsWith("/photos/api/media/create/CUSTOMER_ID/")) {
            // For example, the prefix followed by 123 becomes the prefix followed by ***.
            return "/photos/api/media/create/CUSTOMER_ID/" + StringUtils.repeat("*", uri.length() - "/photos/api/media/create/CUSTOMER_ID/".length());
        }
        // Null and other strings are returned unchanged.
        return uri;
    }
}
