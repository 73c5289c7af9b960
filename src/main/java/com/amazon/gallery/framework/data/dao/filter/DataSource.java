/*
 * The two choices for DataSourceFilter; MediaFilter treats every value other than HAS_LOCAL as
 * HAS_CLOUD.
 */
package com.amazon.gallery.framework.data.dao.filter;

/**
 * Where a media item's content must be to pass a {@link DataSourceFilter}.
 */
public enum DataSource {
    HAS_LOCAL,
    HAS_CLOUD
}
