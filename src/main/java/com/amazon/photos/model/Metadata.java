/*
 * Common contract for albums and photos: a non-null id and data source, a stored name that may be
 * empty alongside a non-null display name, and an explicit close.
 */
package com.amazon.photos.model;

import com.amazon.photos.display.DataSource;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * What albums and photos have in common: an id, a name and the source they come from.
 */
public interface Metadata {

    @NonNull
    ObjectID getId();

    /**
     * @return the stored name, which may be empty.
     */
    String getName();

    void setName(String name);

    /**
     * @return the name to show, never null.
     */
    @NonNull
    String getDisplayName();

    @NonNull
    DataSource getDataSource();

    /**
     * Releases what the item holds open.
     */
    void close();

    boolean isClosed();
}
