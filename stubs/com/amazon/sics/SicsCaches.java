// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** Makes caches. */
public final class SicsCaches {

    private SicsCaches() {
    }

    /**
     * @return a cache that becomes ready, and tells its observers so, once the main thread runs
     * @throws SicsException if the settings lack a context, or a size to decode to or to hold
     */
    public static ISicsCache createCache(final ISicsConfig config) throws SicsException {
        if (!(config instanceof SicsConfigs.Config)) {
            throw new SicsException("settings not made by SicsConfigs.Builder");
        }
        final SicsConfigs.Config settings = (SicsConfigs.Config) config;
        if (settings.mContext == null || settings.mACacheSize <= 0 || settings.mMaxWidth <= 0
                || settings.mMaxHeight <= 0) {
            throw new SicsException("bad settings for cache " + settings.mName);
        }
        return new SicsCache(settings);
    }
}
