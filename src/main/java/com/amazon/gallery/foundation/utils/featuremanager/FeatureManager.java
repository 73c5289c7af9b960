/*
 * Answers feature checks from a set built once from every Features constant, so isFeatureEnabled
 * returns true for any non-null feature and false for null.
 */
package com.amazon.gallery.foundation.utils.featuremanager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Says which features are on. Every feature this build knows is on.
 */
public final class FeatureManager {

    private static final Set<Features> ENABLED = EnumSet.allOf(Features.class);

    private FeatureManager() {
    }

    public static boolean isFeatureEnabled(Features feature) {
        return ENABLED.contains(feature);
    }
}
