/*
 * Presents the rows of an ExtSQLiteQueryBuilder query as an immutable list of Photo objects.
 * ImmutableCursorListImpl receives the DBConnection, the limit and the offset, and it calls
 * createFromCursor for each row. Unlike the album list, building a photo needs only the cursor.
 */
package com.amazon.photos.metadata;

import android.database.Cursor;

import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A {@link ImmutableCursorList} implementation for {@link Photo} instances.
 */
@ParametersAreNonnullByDefault
class ImmutablePhotoCursorListImpl extends ImmutableCursorListImpl<Photo> {
    public ImmutablePhotoCursorListImpl(
            @NonNull final DBConnection dbConnection,
            @NonNull final ExtSQLiteQueryBuilder sqLiteQueryBuilder,
            final int limit
    ) {
        // Public callers always start at offset 0; a different offset is set only through the
        // private constructor.
        this(dbConnection, sqLiteQueryBuilder, limit, 0);
    }

    private ImmutablePhotoCursorListImpl(
            @NonNull final DBConnection dbConnection,
            @NonNull final ExtSQLiteQueryBuilder sqLiteQueryBuilder,
            final int limit,
            final int offset
    ) {
        super(dbConnection, sqLiteQueryBuilder, limit, offset);
    }

    @Override
    @NonNull
    protected Photo createFromCursor(final Cursor cursor) {
        // Each row becomes a Photo through PhotoImpl.create, using the cursor's current position.
        return PhotoImpl.create(cursor);
    }

}
