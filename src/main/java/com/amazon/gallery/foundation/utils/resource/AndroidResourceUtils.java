package com.amazon.gallery.foundation.utils.resource;

/**
 * ResourceUtils backed by the Android resources.
 */
public class AndroidResourceUtils implements ResourceUtils {
}
