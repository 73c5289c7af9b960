package com.amazon.gallery.foundation.utils.resource;

/**
 * Access to the app's resources.
 */
public interface ResourceUtils {
}
