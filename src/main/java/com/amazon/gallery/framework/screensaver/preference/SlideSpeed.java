package com.amazon.gallery.framework.screensaver.preference;

import com.amazon.photos.R;

/**
 * Enum for each of the possible speed settings for a slide.
 * Allots the string representation and id for string resource for looking up the string.
 */
public enum SlideSpeed {
    SLOW("SLOW", R.string.adrive_gallery_firetv_screesaver_preference_speed_title_slow),
    MEDIUM("MEDIUM", R.string.adrive_gallery_firetv_screesaver_preference_speed_title_medium),
    FAST("FAST", R.string.adrive_gallery_firetv_screesaver_preference_speed_title_fast),;

    private String speed;

    public final int titleResourceId;

    SlideSpeed(final String speed, final int titleResourceId) {
        this.speed = speed;
        this.titleResourceId = titleResourceId;
    }

    /**
     * Used as the stored fallback. SlideSpeed does not override toString, so the persisted string
     * is the constant name, e.g. "MEDIUM".
     */
    public static SlideSpeed getDefault() {
        return SlideSpeed.MEDIUM;
    }
}
