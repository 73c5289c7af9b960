/*
 * The four launch paths a screensaver or slide show run can have.
 */
package com.amazon.gallery.framework.screensaver;

/**
 * How the screensaver was started: as the device's dream, as a preview from the device's
 * screensaver settings or from "set as screensaver", or as a plain slide show.
 */
public enum ScreenSaverMode {
    SLIDE_SHOW,
    SCREEN_SAVER,
    SCREENSAVER_SETTINGS_PREVIEW,
    SET_AS_SCREENSAVER_PREVIEW
}
