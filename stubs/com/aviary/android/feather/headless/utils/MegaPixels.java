// Stand-in for the Aviary photo editor SDK's MegaPixels: the size limits of the image engine.
package com.aviary.android.feather.headless.utils;

public enum MegaPixels {
    Mp30(30);

    private final int megaPixels;

    MegaPixels(final int megaPixels) {
        this.megaPixels = megaPixels;
    }

    public long getPixels() {
        return megaPixels * 1000000L;
    }
}
