/*
 * Per-device capability queries: mostly boolean feature flags, plus a context menu resource id and
 * a screen orientation value.
 */
package com.amazon.gallery.thor.app;

public interface FeatureChecker {
    boolean alwaysTransparentHAB();

    int getContextMenuResource();

    int getScreenOrientation();

    boolean hasCloudSync();

    boolean hasFTUE();

    boolean hasFreetimeActionBar();

    boolean hasKidsCamera();

    boolean hasLeftPanel();

    boolean hasNitro();

    boolean hasTimeline();

    boolean hasWhisperplay();

    boolean jumpToAction();
}
