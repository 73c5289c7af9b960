/*
 * A two-value enum of where content is read from, with a lenient lookup by name.
 */
package com.amazon.photos.display;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Where albums and photos come from: the cloud drive or the device.
 */
public enum DataSource {
    CLOUD, LOCAL;

    /**
     * Reads a source by its name, as {@link #name()} writes it; a missing or unknown name gives
     * the cloud, the app's starting source.
     */
    @NonNull
    public static DataSource getValue(@CheckForNull final String name) {
        for (final DataSource dataSource : values()) {
            // The match is exact and case-sensitive: "LOCAL" gives LOCAL, while "local" or null
            // fails every comparison and falls through to CLOUD.
            if (dataSource.name().equals(name)) {
                return dataSource;
            }
        }
        return CLOUD;
    }
}
