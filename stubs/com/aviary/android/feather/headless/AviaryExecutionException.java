// Stand-in for the Aviary photo editor SDK's AviaryExecutionException: the image engine failed to
// load or save an image.
package com.aviary.android.feather.headless;

public class AviaryExecutionException extends Exception {
    public AviaryExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
