/*
 * Failure reasons passed to image-load callbacks, each able to carry a settable detail message.
 */
package com.amazon.photos.provider;

import edu.umd.cs.findbugs.annotations.NonNull;

public enum ErrorCode
{
    HTTP_ERROR,
    NO_INTERNET_CONNECTIVITY,
    PHOTO_DOES_NOT_EXIST_ON_DISK,
    BITMAP_DECODING_ERROR,
    EMAIL_APP_NOT_CONFIGURED,
    UNKNOWN_ERROR,
    OUT_OF_MEMORY;

    /**
     * Each constant is one shared instance, so a message set here is seen by every holder of that
     * constant until replaced.
     */
    public String detailMessage;

    public String getErrorMessage()
    {
        return detailMessage;
    }

    public @NonNull
    ErrorCode setErrorMessage(final String errorMessage)
    {
        this.detailMessage = errorMessage;
        return this;
    }
}
