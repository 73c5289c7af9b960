/*
 * Static helper that cannot be instantiated and puts a colon in front of a tag, so a null tag
 * gives ":null".
 */
package com.amazon.gallery.framework.metrics.customer;

/**
 * Builds the extra tag a customer metric carries after its event name.
 */
public final class CustomerMetricsHelper {

    private CustomerMetricsHelper() {
    }

    /**
     * For example "full" gives ":full".
     */
    public static String getExtraEventTag(String tag) {
        return ":" + tag;
    }
}
