/*
 * Builds the URL of a scaled image by adding a maxDimension query parameter to the given URL.
 */
package com.amazon.photos.utils;

import android.net.Uri;

public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * @return the url of the image scaled down so that its longer side is at most maxDimension
     *         pixels, which the image server is asked for with the maxDimension query parameter.
     */
    public static String getImageUrl(final String url, final int maxDimension) {
        // Existing query parameters stay, and the new one is appended after them, encoded by
        // Uri.Builder.
        return Uri.parse(url).buildUpon().appendQueryParameter("maxDimension", String.valueOf(maxDimension)).build().toString();
    }
}
