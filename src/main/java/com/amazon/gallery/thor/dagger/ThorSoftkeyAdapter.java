package com.amazon.gallery.thor.dagger;

public final class ThorSoftkeyAdapter {
    /** Maps softkey codes to Amazon softkey codes; unknown codes are returned unchanged. */
    public static int getAmazonSoftkey(final int keyCode) {
        // Only codes 2 through 5 are remapped. Every other value, including negatives, passes
        // through unchanged.
        switch (keyCode) {
            case 2:
                return 1080;
            case 3:
                return 1016;
            case 4:
                return 1008;
            case 5:
                return 1000;
            default:
                return keyCode;
        }
    }
}
