/*
 * Two-call contract for reacting when the screensaver is paused and when it resumes.
 */
package com.amazon.gallery.framework.screensaver;

/**
 * Told when the running screensaver is paused and resumed.
 */
public interface ScreenSaverPauseListener {
    void onScreenSaverPause();

    void onScreenSaverResume();
}
