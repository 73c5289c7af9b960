package com.amazon.gallery.framework.gallery.video;

/**
 * Held by the media item drawable factory for the videos it makes drawables of.
 */
public final class VideoInfoManager {
}
