package com.amazon.photos.model;

/**
 * A model read from a database cursor, which holds database resources until it is closed.
 */
public interface CursorModel {

    /**
     * Releases the database resources; the model holds no items afterwards.
     */
    void close();
}
