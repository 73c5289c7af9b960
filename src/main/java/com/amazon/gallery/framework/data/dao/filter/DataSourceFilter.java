/*
 * Immutable holder; the field is package-private, and MediaFilter in the same package reads it
 * directly.
 */
package com.amazon.gallery.framework.data.dao.filter;

/**
 * Keeps the media items whose content is on the device (HAS_LOCAL) or in the cloud (HAS_CLOUD).
 */
public final class DataSourceFilter {

    final DataSource dataSource;

    public DataSourceFilter(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
