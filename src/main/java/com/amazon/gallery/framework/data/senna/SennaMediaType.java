/*
 * Maps the app's media types to the names the cloud service uses, and back; each constant holds
 * the app type it stands for.
 */
package com.amazon.gallery.framework.data.senna;

import com.amazon.gallery.framework.model.media.MediaType;

/**
 * The media types as the cloud service names them.
 */
public enum SennaMediaType {
    PHOTO(MediaType.PHOTO),
    VIDEO(MediaType.VIDEO);

    private final MediaType mediaType;

    SennaMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Anything other than VIDEO, null included, becomes PHOTO.
     */
    public static SennaMediaType valueOf(MediaType mediaType) {
        return mediaType == MediaType.VIDEO ? VIDEO : PHOTO;
    }

    /**
     * The name the service takes in requests.
     */
    public String value() {
        // The constant's declared name, e.g. "VIDEO".
        return name();
    }
}
