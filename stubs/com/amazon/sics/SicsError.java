// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** An error reported to observers for an image. */
public final class SicsError {

    public enum ErrorType {
        DownloadError,
        /** The image file can't be opened. */
        OpenFileError,
        /** The file opens but holds no image that decodes. */
        DecodeError,
        /** The cache already holds as many decoded images as it may. */
        CacheOverflowError
    }

    private final ErrorType mErrorType;
    private final String mMessage;

    SicsError(final ErrorType errorType, final String message) {
        mErrorType = errorType;
        mMessage = message;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }

    @Override
    public String toString() {
        return mErrorType + ": " + mMessage;
    }
}
