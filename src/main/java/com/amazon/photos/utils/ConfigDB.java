/*
 * Stores string settings in the app's private SharedPreferences, one entry per KeySet name.
 * getValue fills in a missing value on read and setValue writes one; both are synchronized on the
 * instance.
 */
package com.amazon.photos.utils;

import android.content.Context;
import android.content.SharedPreferences;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.UUID;

/**
 * The app's own settings, kept on the device. A key never set reads as its default; the two halves
 * of the install's random salt are drawn and kept on first use.
 */
public class ConfigDB {

    private static final String PREFERENCES_NAME = "ConfigDB";

    public enum KeySet {
        UUID_MOST_SIGNIFICANT,
        UUID_LEAST_SIGNIFICANT,
        LAST_MEDIA_CHANGE_NOTIFICATION_TIMESTAMP
    }

    private final SharedPreferences preferences;

    public ConfigDB(@NonNull final Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public synchronized String getValue(@NonNull final KeySet key) {
        String value = preferences.getString(key.name(), null);
        if (value == null) {
            switch (key) {
            case UUID_MOST_SIGNIFICANT:
            case UUID_LEAST_SIGNIFICANT:
                final UUID salt = UUID.randomUUID();
                // Both halves come from one UUID in one commit, even if only one was missing, so
                // the pair always comes from a single draw; commit finishes before the re-read
                // below.
                preferences.edit()
                        .putString(KeySet.UUID_MOST_SIGNIFICANT.name(), String.valueOf(salt.getMostSignificantBits()))
                        .putString(KeySet.UUID_LEAST_SIGNIFICANT.name(), String.valueOf(salt.getLeastSignificantBits()))
                        .commit();
                value = preferences.getString(key.name(), null);
                break;
            default:
                // The default is returned but not stored, so
                // LAST_MEDIA_CHANGE_NOTIFICATION_TIMESTAMP reads 0 until setValue writes it.
                value = "0";
                break;
            }
        }
        return value;
    }

    public synchronized void setValue(@NonNull final KeySet key, @NonNull final String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getValue right afterwards sees the new value.
        preferences.edit().putString(key.name(), value).apply();
    }
}
