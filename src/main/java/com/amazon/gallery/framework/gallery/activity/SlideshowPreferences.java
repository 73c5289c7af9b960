/*
 * Reads the slide duration from a private preferences file named slideshow and falls back to 5000
 * ms when nothing is stored; getAnimation always hands out a fresh default animation.
 */
package com.amazon.gallery.framework.gallery.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.gallery.framework.gallery.slideshow.SlideshowAnimation;

/**
 * The slideshow's settings, kept in the app's shared preferences.
 */
public final class SlideshowPreferences {
    private static final String PREFERENCES = "slideshow";
    private static final String KEY_SPEED = "slide_duration";
    private static final long DEFAULT_SPEED = 5000L;

    private final SharedPreferences preferences;

    public SlideshowPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public final SlideshowAnimation getAnimation() {
        return new SlideshowAnimation();
    }

    /**
     * @return how long each item shows, in milliseconds
     */
    public final long getSpeed() {
        // SharedPreferences.getLong throws ClassCastException if the key holds a value of another
        // type, so the speed must only ever be stored as a long.
        return preferences.getLong(KEY_SPEED, DEFAULT_SPEED);
    }
}
