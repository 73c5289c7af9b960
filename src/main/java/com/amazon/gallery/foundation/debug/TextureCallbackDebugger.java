/*
 * Debug hook that forwards a TextureCallbackDebugInfo to each registered TextureReadyCallback's
 * onDebugInfo. Callers can check isEnabled first to avoid building the info object.
 */
package com.amazon.gallery.foundation.debug;

import android.util.Log;

import com.amazon.gallery.foundation.gfx.TextureReadyCallback;

import java.util.Set;

/**
 * Reports texture loading events to the waiting callbacks, which tint their drawables with the
 * event's colour. On when the tag is loggable at DEBUG, read once when the class loads.
 */
public final class TextureCallbackDebugger {
    /**
     * Cached in a static final field, so a later change to the log level is not seen until the
     * class is loaded again.
     */
    private static final boolean ENABLED = Log.isLoggable("TextureCallbackDebugger", Log.DEBUG);

    private TextureCallbackDebugger() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * Does nothing when off or when there are no callbacks.
     */
    public static void notifyListeners(Set<TextureReadyCallback> callbacks, TextureCallbackDebugInfo info) {
        if (ENABLED && callbacks != null) {
            for (TextureReadyCallback callback : callbacks) {
                callback.onDebugInfo(info);
            }
        }
    }
}
