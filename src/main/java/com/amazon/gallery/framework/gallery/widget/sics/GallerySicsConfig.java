/*
 * Named presets for a SICS image cache. Each pairs a cache name, a cache size and image size
 * limits. The constructor is private, so only DEFAULT_CONFIG and BG_CONFIG exist, and SicsManager
 * uses the name as the key when it builds and stores the cache.
 */
package com.amazon.gallery.framework.gallery.widget.sics;

public final class GallerySicsConfig {
  public static final GallerySicsConfig DEFAULT_CONFIG =
      new GallerySicsConfig("GallerySICSCache", 40, SicsImageSizeLimits.DEFAULT);
  public static final GallerySicsConfig BG_CONFIG =
      new GallerySicsConfig("GalleryBgSICSCache", 1, SicsImageSizeLimits.BACKGROUND);
  private String cacheName;
  private int cacheSize;
  private SicsImageSizeLimits imageSizeLimits;

    /**
     * Stores the values as given, with no checks.
     */
    private GallerySicsConfig(String cacheName, int cacheSize, SicsImageSizeLimits imageSizeLimits) {
        this.cacheSize = cacheSize;
        this.cacheName = cacheName;
        this.imageSizeLimits = imageSizeLimits;
    }

    public final String getCacheName() {
        return this.cacheName;
    }

    public final int getCacheSize() {
        return this.cacheSize;
    }

  public final SicsImageSizeLimits getImageSizeLimits() {
    return this.imageSizeLimits;
  }
}
