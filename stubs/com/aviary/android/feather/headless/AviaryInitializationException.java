// Stand-in for the Aviary photo editor SDK's AviaryInitializationException: the image engine could
// not start.
package com.aviary.android.feather.headless;

public class AviaryInitializationException extends Exception {
    public AviaryInitializationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
