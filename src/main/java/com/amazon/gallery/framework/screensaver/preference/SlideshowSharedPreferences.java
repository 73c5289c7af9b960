/*
 * Stores slideshow preferences in a named SharedPreferences file opened for multi-process access.
 * readValue loads album, style, speed and shuffle into the inherited fields, falling back to
 * defaults when keys are absent. Album changes are written at once and reset the saved playback
 * index. A slideshow never waits for idle time, so the start delay is fixed at NEVER.
 */
package com.amazon.gallery.framework.screensaver.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

public class SlideshowSharedPreferences extends AbstractScreenSaverPreferences {

    private static final String TAG = SlideshowSharedPreferences.class.getName();

    protected SharedPreferences sharedPreferences;

    public SlideshowSharedPreferences(final Context context) {
        super(context);
        init();
    }

    protected void init() {
        // MODE_MULTI_PROCESS makes later getSharedPreferences calls reload the file if another
        // process changed it.
        sharedPreferences = context.getSharedPreferences("com.amazon.bueller.photos.SLIDESHOW_PREFERENCE"
                , Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
    }

    /**
     * Wraps the readValues() method with StrictMode Policy of Permit All
     * to ensure SharedPreferences Runtime checks don't throw an exception
     */
    @Override
    final public void readValue() {
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        // Builds on the current policy, adds only permitAll, and afterwards restores the saved
        // policy, so the disk read on this thread is not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitAll().build());
        readValues();
        StrictMode.setThreadPolicy(threadPolicy);
    }

    protected void readValues() {
        albumId = sharedPreferences.getString(albumIdKey, "ALLPHOTOS");
        // A missing key yields the default's string, such as "PANZOOM", and getFromString also
        // receives the default constant to use as fallback.
        style = getFromString(SlideStyle.values(), sharedPreferences.getString(styleKey, SlideStyle.getDefault().toString()),
                SlideStyle.getDefault());
        speed = getFromString(SlideSpeed.values(), sharedPreferences.getString(speedKey, SlideSpeed.getDefault().toString()),
                SlideSpeed.getDefault());
        isShuffled = sharedPreferences.getBoolean(shuffleKey, false);
    }

    @Override
    final public void resetAlbumPreference() {
        // Writing index 0 together with the album makes the next run begin at the first item.
        // apply writes asynchronously.
        sharedPreferences.edit()
                .putString(albumIdKey, "ALLPHOTOS")
                .putInt("com.amazon.bueller.photos.screensaver.LAST_INDEX", 0)
                .apply();
    }

    @Override
    public StartTime getTimeDelay() {
        return StartTime.NEVER;
    }

    @Override
    final public void setAlbumId(final String albumId) {
        this.albumId = albumId;
        sharedPreferences.edit().putString(albumIdKey, albumId)
                .putInt("com.amazon.bueller.photos.screensaver.LAST_INDEX", 0)
                .apply();
    }
}
