/*
 * Reports whether a named class can be loaded, remembering names that were found so that later
 * checks skip reflection.
 */
package com.amazon.identity.platform.util;

import android.util.Log;

import java.util.HashSet;

public final class PlatformUtils {
    private static final String TAG = PlatformUtils.class.getSimpleName();
    private static final HashSet<String> CACHE = new HashSet<String>();

    private PlatformUtils() {
        
    }

    /**
     * Synchronized because the shared HashSet is read and written here and is not thread-safe on
     * its own.
     */
    public static synchronized boolean isClassAvailable(String className) {
        boolean isClassAvailable = false;
        
        if (CACHE.contains(className)) {
            isClassAvailable = true;
        } else {
            try {
                Class.forName(className);
                // Only found classes are cached, so a missing class repeats Class.forName and the
                // log line on every call.
                CACHE.add(className);
                Log.i(TAG, "The platform has " + className);
                isClassAvailable = true;
            } catch (ClassNotFoundException e) {
                Log.i(TAG, "The platform does not have " + className);
                isClassAvailable = false;
            }
        }
        
        return isClassAvailable;
    }
}
