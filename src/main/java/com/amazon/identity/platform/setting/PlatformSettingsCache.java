/*
 * Exposes one process-wide settings cache, chosen when the class is loaded. It is backed by DCP's
 * SettingsCache when that class is present, and by no-op methods otherwise. Callers set a context,
 * may wait for the initial sync, and register listeners that are told when the cache updates.
 */
package com.amazon.identity.platform.setting;

import android.content.Context;

import com.amazon.dcp.settings.SettingsCache;
import com.amazon.identity.platform.util.PlatformUtils;

public abstract class PlatformSettingsCache {
    /**
     * Assigned only in the static block below, so getInstance always returns the same object and
     * never creates one lazily.
     */
    private static PlatformSettingsCache sInstance;

    public abstract void addListener(IListener settingsCacheListener);

    public abstract void setContext(Context context);

    public abstract void waitForInitialSync();
    
    public static PlatformSettingsCache getInstance() {
        return sInstance;
    }

    static {
        // Runs once at class initialization, and the choice cannot change afterwards even if the
        // library becomes loadable later.
        if (PlatformUtils.isClassAvailable("com.amazon.dcp.settings.SettingsCache")) {
            sInstance = new DCPSettingsCache();
        } else {
            sInstance = new FakeSettingsCache();
        }
    }

    public static interface IListener {
        void onCacheUpdated();
    }

    public final static class FakeSettingsCache extends PlatformSettingsCache {
        private FakeSettingsCache() {
        }

        /**
         * None of the fallback methods do anything, so listeners are never called and
         * waitForInitialSync returns immediately.
         */
        @Override
        public final void addListener(PlatformSettingsCache.IListener listener) {
        }

        @Override
        public final void setContext(Context ctx) {
        }

        @Override
        public final void waitForInitialSync() {
        }
    }

    public final static class DCPSettingsCache extends PlatformSettingsCache {
        private final SettingsCache mSettingsCache =
                SettingsCache.getInstance();

        private DCPSettingsCache() {
        }

        @Override
        public final void addListener(final IListener listener) {
            // Each call wraps the caller's listener in a new adapter, so registering the same
            // listener twice hands the library two distinct objects.
            mSettingsCache.addListener(new SettingsCache.IListener() {
                @Override
                public final void onCacheUpdated() {
                    listener.onCacheUpdated();
                }
            });
        }

        @Override
        public final void setContext(Context ctx) {
            // Calls the library's static method rather than going through mSettingsCache.
            SettingsCache.setContext(ctx);
        }

        @Override
        public final void waitForInitialSync() {
            SettingsCache.waitForInitialSync();
        }
    }
}
