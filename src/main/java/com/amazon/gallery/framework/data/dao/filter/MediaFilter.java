/*
 * Mutable holder of two optional filters that turns them into extra SQL conditions plus positional
 * arguments. The caller passes its base selection and an argument list. Conditions are appended in
 * a fixed order, type first, so the arguments line up with their ? marks.
 */
package com.amazon.gallery.framework.data.dao.filter;

import com.amazon.gallery.framework.model.media.CommonMediaProperty;

import java.util.List;

/**
 * Narrows a media item query by type and by where the content lives. A filter with neither set
 * keeps every item.
 */
public final class MediaFilter {

    private MediaTypeFilter mediaTypeFilter;
    private DataSourceFilter dataSourceFilter;

    public MediaTypeFilter getMediaTypeFilter() {
        return mediaTypeFilter;
    }

    public void setMediaTypeFilter(MediaTypeFilter mediaTypeFilter) {
        this.mediaTypeFilter = mediaTypeFilter;
    }

    public void setDataSourceFilter(DataSourceFilter dataSourceFilter) {
        this.dataSourceFilter = dataSourceFilter;
    }

    /**
     * Appends the filter's conditions on the media_item table to a selection, and their values to
     * args. A cloud item is one whose id has a non-zero most significant half.
     */
    public String appendSelection(String selection, List<String> args) {
        StringBuilder sql = new StringBuilder(selection);
        // Each clause begins with AND, so the base selection must already be a non-empty
        // condition.
        if (mediaTypeFilter != null && mediaTypeFilter.mediaType != null) {
            sql.append(" AND type = ?");
            args.add(mediaTypeFilter.mediaType.name());
        }
        if (dataSourceFilter != null) {
            if (dataSourceFilter.dataSource == DataSource.HAS_LOCAL) {
                sql.append(" AND (properties & ?) != 0");
                // Bit mask for the LOCAL property: an ordinal of 2 gives the argument "4", and a
                // row passes when that bit of properties is set. The cloud branch adds no
                // argument.
                args.add(Integer.toString(1 << CommonMediaProperty.LOCAL.ordinal()));
            } else {
                sql.append(" AND object_id_msb != 0");
            }
        }
        return sql.toString();
    }
}
