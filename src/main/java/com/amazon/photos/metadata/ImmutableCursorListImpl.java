/*
 * Loads a page of query results into an in-memory list the first time it is read, then serves get
 * and size from that list. The cursor is opened and closed inside one database operation.
 * Subclasses only turn the current row into an item. Once closed, the list reads as empty for
 * good.
 */
package com.amazon.photos.metadata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.photos.model.CursorList;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An unmodifiable list of the items a query finds: at most limit rows, from row offset on. The
 * rows are read on the first access to the list, and dropped when it is closed.
 */
abstract class ImmutableCursorListImpl<T> extends AbstractList<T> implements CursorList<T> {

    @NonNull
    private final DBConnection dbConnection;
    @NonNull
    private final ExtSQLiteQueryBuilder queryBuilder;
    private final int limit;
    private final int offset;
    @CheckForNull
    private List<T> items;

    protected ImmutableCursorListImpl(@NonNull final DBConnection dbConnection,
            @NonNull final ExtSQLiteQueryBuilder queryBuilder, final int limit, final int offset) {
        this.dbConnection = dbConnection;
        this.queryBuilder = queryBuilder;
        this.limit = limit;
        this.offset = offset;
    }

    /**
     * Builds an item from the cursor's current row.
     */
    @NonNull
    protected abstract T createFromCursor(Cursor cursor);

    /**
     * Synchronized so that concurrent first reads run the query once; close shares the same lock.
     */
    private synchronized List<T> items() {
        if (items == null) {
            List<T> rows = null;
            // A limit of zero or less never touches the database and yields an empty list.
            if (limit > 0) {
                rows = dbConnection.query(new DBConnection.SQLiteQueryOperation<List<T>>() {
                    @Override
                    public List<T> query(@NonNull final SQLiteDatabase database) {
                        final Cursor cursor = queryBuilder.query(database);
                        if (cursor == null) {
                            return null;
                        }
                        try {
                            final List<T> result = new ArrayList<>();
                            // Jumps straight to the offset row; an offset past the end gives an
                            // empty result. Rows are read until limit items are held or the last
                            // row is reached, so offset 10 with limit 5 takes rows 10 to 14.
                            if (cursor.moveToPosition(offset)) {
                                do {
                                    result.add(createFromCursor(cursor));
                                } while (result.size() < limit && cursor.moveToNext());
                            }
                            return result;
                        } finally {
                            cursor.close();
                        }
                    }
                });
            }
            // A null cursor or a null from the query becomes an empty list, so get and size never
            // see null.
            items = rows == null ? Collections.<T>emptyList() : rows;
        }
        return items;
    }

    @Override
    public T get(final int index) {
        return items().get(index);
    }

    @Override
    public int size() {
        return items().size();
    }

    @Override
    public synchronized void close() {
        items = Collections.emptyList();
    }
}
