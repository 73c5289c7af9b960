/*
 * Each constant is checked through FeatureManager.isFeatureEnabled.
 */
package com.amazon.gallery.foundation.utils.featuremanager;

/**
 * The features the app can turn on or off.
 */
public enum Features {
    VIDEO
}
