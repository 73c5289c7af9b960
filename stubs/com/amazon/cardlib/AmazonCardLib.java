// Stand-in for the Fire OS smart card library (AmazonCardLib): builds the JSON card of a photo clip.
package com.amazon.cardlib;

import android.graphics.Bitmap;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

public class AmazonCardLib {

    /** The bitmap as a PNG data URI. */
    public String imageToDataURI(final Bitmap bitmap) {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** A photo card: the link to the full image (may be null) and its thumbnail. */
    public JSONObject buildPhotoCard(final String imageLink, final String thumbnailUri) {
        try {
            final JSONObject card = new JSONObject();
            card.put("type", "photo");
            card.put("url", imageLink);
            card.put("thumbnail", thumbnailUri);
            return card;
        } catch (final JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
