/*
 * Contract for a picking screen: it returns the chosen item's URI and MIME type, then finishes.
 */
package com.amazon.gallery.framework.kindle.activity;

import android.net.Uri;

/**
 * A screen that picks an item for another app: it hands the item back and finishes.
 */
public interface Chooser {
    void finishActivityAndAttachResult(Uri pictureUri, String mimeType);

    String getImageMediaType();
}
