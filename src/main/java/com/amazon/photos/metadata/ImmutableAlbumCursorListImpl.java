/*
 * Presents the rows of an ExtSQLiteQueryBuilder query as an immutable list of Album objects. The
 * base class ImmutableCursorListImpl receives the DBConnection, the limit and the offset, and it
 * calls createFromCursor to build each element from a row. Every album built this way gets the
 * MetadataDB that this list holds.
 */
package com.amazon.photos.metadata;

import android.database.Cursor;

import com.amazon.photos.model.Album;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * An {@link Album} {@link ImmutableCursorList} implementation.
 */
@ParametersAreNonnullByDefault
public class ImmutableAlbumCursorListImpl extends ImmutableCursorListImpl<Album> {

    /**
     * Handed to each AlbumImpl built from a row, so every album in the list refers to the same
     * MetadataDB.
     */
    @NonNull protected final MetadataDB metadataDb;

    public ImmutableAlbumCursorListImpl(
            @NonNull final MetadataDB metadataDb,
            @NonNull final DBConnection dbConnection,
            @NonNull final ExtSQLiteQueryBuilder sqLiteQueryBuilder,
            final int limit
    ) {
        // Public callers always start at offset 0; only the private constructor accepts a
        // different offset.
        this(metadataDb, dbConnection, sqLiteQueryBuilder, limit, 0);
    }

    private ImmutableAlbumCursorListImpl(
            @NonNull final MetadataDB metadataDb,
            @NonNull final DBConnection dbConnection,
            @NonNull final ExtSQLiteQueryBuilder sqLiteQueryBuilder,
            final int limit,
            final int offset
    ) {
        super(dbConnection, sqLiteQueryBuilder, limit, offset);
        this.metadataDb = metadataDb;
    }

    @Override
    @NonNull
    protected Album createFromCursor(final Cursor cursor) {
        return AlbumImpl.create(metadataDb, cursor);
    }
}
