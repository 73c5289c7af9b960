/*
 * Remembers the parts of a query that SQLiteQueryBuilder takes only as arguments, so one
 * configured builder can be run repeatedly, either for rows or with a different projection.
 */
package com.amazon.photos.metadata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * A query builder that also keeps the projection, selection arguments, sort order and limit, so
 * that a built query can be run again, with its own projection or another one.
 */
class ExtSQLiteQueryBuilder extends SQLiteQueryBuilder {

    @CheckForNull
    private String[] projection;
    @CheckForNull
    private String[] selectionArgs;
    @CheckForNull
    private String sortOrder;
    @CheckForNull
    private String limit;

    public void setProjection(@CheckForNull final String[] projection) {
        this.projection = projection;
    }

    public void setSelectionArgs(@CheckForNull final String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
    }

    public void setSortOrder(@CheckForNull final String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Stored as text because the query method takes the limit as a string; once set, it stays set.
     */
    public void setLimit(final int limit) {
        this.limit = String.valueOf(limit);
    }

    /**
     * Runs the query with its own projection.
     */
    public Cursor query(final SQLiteDatabase db) {
        return query(db, projection);
    }

    /**
     * Runs the query with the given projection, such as a count.
     */
    public Cursor query(final SQLiteDatabase db, @CheckForNull final String[] projection) {
        // Selection is passed as null, so the only WHERE terms are those appended to the builder
        // itself; grouping and having are never used.
        return query(db, projection, null, selectionArgs, null, null, sortOrder, limit);
    }
}
