/*
 * Creates and keeps SICS image caches by name. initCache builds a cache from a GallerySicsConfig
 * and stores it under the config's name. getSicsCache looks it up. trimMemory and shutdown walk
 * all stored caches. Cache creation detects the SICS mode and picks native or bitmap size limits
 * to match.
 */
package com.amazon.gallery.framework.gallery.widget.sics;

import android.content.Context;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsConfig;
import com.amazon.sics.SicsCaches;
import com.amazon.sics.SicsConfigs;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsLogLevel;
import com.amazon.sics.SicsMode;
import com.amazon.sics.SicsNotReadyException;

import java.util.HashMap;
import java.util.Map;

public class SicsManager {
  private static final String TAG = SicsManager.class.getPackage() + ".SICS";

  private Context context;
  /**
   * A second initCache with the same name replaces the earlier cache. A failed creation stores
   * null under the name.
   */
  private Map<String, ISicsCache> cacheMap = new HashMap<String, ISicsCache>();

  /**
   * Leaves context null, and that null is passed on to createSicsCache by initCache.
   */
  public SicsManager() {
  }

    public SicsManager(Context context) {
        this.context = context;
    }

    public final void initCache(GallerySicsConfig sicsConfig) {
        cacheMap.put(sicsConfig.getCacheName(), createSicsCache(this.context, sicsConfig));
    }

    /**
     * Returns null both for an unknown name and for a cache that failed to be created.
     */
    public final ISicsCache getSicsCache(String sicsCacheName) {
        return this.cacheMap.get(sicsCacheName);
    }

    private static ISicsCache createSicsCache(Context context, GallerySicsConfig config) {
        ISicsCache sicsCache = null;

        // The mode picks the size limits: with DEFAULT, DirectTexture gives 1024x1024 and any
        // other mode gives 512x512.
        SicsMode sicsMode = SicsMode.autoDetect(context); // check for SICS compatibility
        GLogger.i(TAG, "Detected SICS mode: " + sicsMode);
        final SicsImageSizeLimits sizeLimits = config.getImageSizeLimits();
        SicsConfigs.Builder builder = new SicsConfigs.Builder(context, config.getCacheName(), 100, config.getCacheSize(),
                sicsMode == SicsMode.DirectTexture ? sizeLimits.nativeWidth : sizeLimits.bitmapWidth,
                sicsMode == SicsMode.DirectTexture ? sizeLimits.nativeHeight : sizeLimits.bitmapHeight);

        builder.setThreadingModel(new SicsThreadModel());
        builder.setLogLevel(SicsLogLevel.Info);
        ISicsConfig sicsConfig = builder.build();

        try {
            // On SicsException the error is logged and null is returned.
            sicsCache = SicsCaches.createCache(sicsConfig);
        } catch (SicsException sicsEx) {
            GLogger.e(TAG, "Error creating %s SICS image cache.", config.getCacheName());
        }

        return sicsCache;
    }

  public final void trimMemory() {
      for (ISicsCache cache : cacheMap.values()) {
          // break ends the walk at the first null or not-ready cache, and HashMap order is not
          // fixed, so the caches that follow it are not trimmed.
          if (cache == null || cache.isReady() == false) {
              break;
          }

          try {
              cache.trimMemory();
          } catch (SicsException sicsEx) {
              GLogger.w(TAG, "Failed to do cleanup %s on trimMemory().", cache.getConfig().getName());
          }
      }
  }

    /**
     * Stops at the first null or not-ready cache in the same way as trimMemory. Shutdown failures
     * are logged and the walk goes on.
     */
    public final void shutdown() {
        for (ISicsCache cache : cacheMap.values()) {
            if (cache == null || cache.isReady() == false) {
                break;
            }

            try {
                cache.shutdown();
            } catch (SicsNotReadyException sicsEx) {
                GLogger.w(TAG, "Failed to shutdown %s properly.", cache.getConfig().getName());
            }
        }
    }
}
