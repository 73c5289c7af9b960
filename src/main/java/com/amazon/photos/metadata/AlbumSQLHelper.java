/*
 * Writes album rows and removes albums together with their join rows and photo rows, using
 * SQLiteStatements that are compiled on first use and reused on later calls against the same
 * database. insertOrUpdateAlbum counts the rows that match the album's ObjectID, then calls
 * insertAlbum or updateAlbum, which bind the same values at the same placeholder positions.
 * deleteAlbum runs three statements in a fixed order: join rows, photo cleanup, then the album
 * row. The compiled statements are state shared by all methods and live until close releases them;
 * any call after close compiles them again.
 */
package com.amazon.photos.metadata;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.amazon.photos.Log;
import com.amazon.photos.metadata.MetadataDBImpl.AlbumColumn;
import com.amazon.photos.metadata.MetadataDBImpl.JoinAlbumPhotoColumns;
import com.amazon.photos.metadata.MetadataDBImpl.PhotoColumn;
import com.amazon.photos.metadata.MetadataDBImpl.Table;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
class AlbumSQLHelper {
    /**
     * Log tag that close uses when it reports a failure.
     */
    private static final String TAG = "AlbumSQLHelper";

    /**
     * Connection that every statement is compiled against; a statement compiled here belongs to
     * this database.
     */
    private final SQLiteDatabase database;

    /**
     * Compiles nothing yet; each statement is built by the first call that needs it.
     */
    public AlbumSQLHelper(SQLiteDatabase database) {
        this.database = database;
    }

    // prepared statements for album operations
    @CheckForNull
    private SQLiteStatement albumsExistsSQL;
    /**
     * Each statement field stays null until its first use, and close resets it to null, which is
     * what the null checks in the methods rely on to compile it again.
     */
    @CheckForNull
    private SQLiteStatement albumsInsertSQL;
    @CheckForNull
    private SQLiteStatement albumsUpdateSQL;
    @CheckForNull
    private SQLiteStatement albumsDeleteSQL;
    @CheckForNull
    private SQLiteStatement joinDeleteSQL;

    // prepared statements for photo operations
    @CheckForNull
    private SQLiteStatement photosGCSQL;

    /**
     * Inserts a new {@link Album} in the albums table or updates it if a record with the same ObjectID exists.
     *
     * @param album the album to insert or update
     * @param revisionId the revision ID to associate to the album
     */
    public void insertOrUpdateAlbum(@NonNull final Album album, final long revisionId) {
        //Check if album record already exists
        if (albumsExistsSQL == null) {
            // The ObjectID is stored across two columns, so a row matches only when both the MSB
            // and LSB halves are equal; a new album gives a count of 0.
            albumsExistsSQL = database.compileStatement("SELECT count(*) FROM " + Table.ALBUMS.getName() + " WHERE "
                    + AlbumColumn.OBJECT_ID_MSB.getSimpleName() + " = ? " + " AND "
                    + AlbumColumn.OBJECT_ID_LSB.getSimpleName() + " = ? ");
        }
        // Clearing first stops a value bound by an earlier call from carrying into this query.
        albumsExistsSQL.clearBindings();
        SQLHelper.bindObjectId(albumsExistsSQL, album.getId(), 1, false);
        final long count = albumsExistsSQL.simpleQueryForLong();

        // Any positive count, including more than one matching row, takes the update path, and the
        // update rewrites every matching row.
        if (count <= 0) {
            insertAlbum(album, revisionId);
        }
        else {
            updateAlbum(album, revisionId);
        }
    }

    /**
     * inserts a new {@link Album} in the albums table
     */
    public long insertAlbum(@NonNull final Album album, final long revisionId) {
        if (albumsInsertSQL == null) {
            // Placeholder order is fixed: 1–2 parent, 3–12 the five cover ID pairs, 13 name, 14
            // modified time, 15 revision, 16–17 the album's own ObjectID, and the bind calls below
            // depend on exactly this order.
            albumsInsertSQL = database.compileStatement(
                    "INSERT INTO " +
                            Table.ALBUMS.getName() + "(" +
                            AlbumColumn.PARENT_ID_MSB.getSimpleName() + ", " +
                            AlbumColumn.PARENT_ID_LSB.getSimpleName() + ", " +
                            AlbumColumn.ALBUM_COVER_ID1_MSB.getSimpleName() + ", " +
                            AlbumColumn.ALBUM_COVER_ID1_LSB.getSimpleName() + ", " +
                            AlbumColumn.ALBUM_COVER_ID2_MSB.getSimpleName() + ", " +
                            AlbumColumn.ALBUM_COVER_ID2_LSB.getSimpleName() + ", " +
                            AlbumColumn.ALBUM_COVER_ID3_MSB.getSimpleName() + ", " +
                            AlbumColumn.ALBUM_COVER_ID3_LSB.getSimpleName() + ", " +
                            AlbumColumn.ALBUM_COVER_ID4_MSB.getSimpleName() + ", " +
                            AlbumColumn.ALBUM_COVER_ID4_LSB.getSimpleName() + ", " +
                            AlbumColumn.ALBUM_COVER_ID5_MSB.getSimpleName() + ", " +
                            AlbumColumn.ALBUM_COVER_ID5_LSB.getSimpleName() + ", " +
                            AlbumColumn.NAME.getSimpleName() + ", " +
                            AlbumColumn.MODIFIED_TIMESTAMP.getSimpleName() + ", " +
                            AlbumColumn.ALBUMS_REVISION_ID.getSimpleName() + ", " +
                            AlbumColumn.OBJECT_ID_MSB.getSimpleName() + ", " +
                            AlbumColumn.OBJECT_ID_LSB.getSimpleName() +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                            "?, ?, ?, ?, ?, ?, ?, ?)");
        }

        // Resets every placeholder to NULL, so cover slots that the loop below does not fill store
        // NULL rather than a previous album's covers.
        albumsInsertSQL.clearBindings();
        int i = 0;
        for (final ObjectID cover : album.getAlbumCoverPhotos()) {
            // Cover i goes to the pair starting at i*2+3: cover 0 at 3–4, cover 1 at 5–6, and so
            // on up to cover 4 at 11–12.
            SQLHelper.bindObjectId(albumsInsertSQL, cover, i * 2 + 3, true);
            i++;
            // Stops after five covers because the table has only five cover column pairs; further
            // covers are not stored, and an album with no covers leaves all ten cover slots NULL.
            if (i >= 5) {
                break;
            }
        }

        final String name = album.getName();
        // SQLiteStatement.bindString rejects null, so an album whose getName returns null makes
        // this call throw.
        albumsInsertSQL.bindString(13, name);
        albumsInsertSQL.bindLong(14, album.getModifiedTime());
        albumsInsertSQL.bindLong(15, revisionId);
        // Positions 16 and 17 receive the album's own ID, which matches the last two columns in
        // the list.
        SQLHelper.bindObjectId(albumsInsertSQL, album.getId(), 16, false);
        // Returns the new row ID, or -1 if SQLite reports that the insert failed.
        return albumsInsertSQL.executeInsert();
    }

    /**
     * Updates an existing {@link Album} in the albums table
     */
    public int updateAlbum(@NonNull final Album album, final long revisionId) {
        // Uses the same SET order as the insert's column list, so both methods share positions
        // 3–15, and the WHERE clause takes the ID at 16 and 17.
        if (albumsUpdateSQL == null) {
            albumsUpdateSQL = database.compileStatement(
                    "UPDATE " + Table.ALBUMS.getName() + " SET " +
                            AlbumColumn.PARENT_ID_MSB.getSimpleName() + " = ?, " +
                            AlbumColumn.PARENT_ID_LSB.getSimpleName() + " = ?, " +
                            AlbumColumn.ALBUM_COVER_ID1_MSB.getSimpleName() + " = ?, " +
                            AlbumColumn.ALBUM_COVER_ID1_LSB.getSimpleName() + " = ?, " +
                            AlbumColumn.ALBUM_COVER_ID2_MSB.getSimpleName() + " = ?, " +
                            AlbumColumn.ALBUM_COVER_ID2_LSB.getSimpleName() + " = ?, " +
                            AlbumColumn.ALBUM_COVER_ID3_MSB.getSimpleName() + " = ?, " +
                            AlbumColumn.ALBUM_COVER_ID3_LSB.getSimpleName() + " = ?, " +
                            AlbumColumn.ALBUM_COVER_ID4_MSB.getSimpleName() + " = ?, " +
                            AlbumColumn.ALBUM_COVER_ID4_LSB.getSimpleName() + " = ?, " +
                            AlbumColumn.ALBUM_COVER_ID5_MSB.getSimpleName() + " = ?, " +
                            AlbumColumn.ALBUM_COVER_ID5_LSB.getSimpleName() + " = ?, " +
                            AlbumColumn.NAME.getSimpleName() + " = ?, " +
                            AlbumColumn.MODIFIED_TIMESTAMP.getSimpleName() + " = ?, " +
                            AlbumColumn.ALBUMS_REVISION_ID.getSimpleName() + " = ? " +
                            " WHERE " +
                            AlbumColumn.OBJECT_ID_MSB.getSimpleName() + " = ? " + " AND " +
                            AlbumColumn.OBJECT_ID_LSB.getSimpleName() + " = ?");
        }

        // As in insertAlbum, clearing makes unused cover slots NULL, so an album that now has
        // fewer covers gets those columns emptied.
        albumsUpdateSQL.clearBindings();
        int i = 0;
        for (final ObjectID cover : album.getAlbumCoverPhotos()) {
            // Uses the same i*2+3 pair layout as insertAlbum, with the same cap of five.
            SQLHelper.bindObjectId(albumsUpdateSQL, cover, i * 2 + 3, true);
            i++;
            if (i >= 5) {
                break;
            }
        }
        final String name = album.getName();
        albumsUpdateSQL.bindString(13, name);
        albumsUpdateSQL.bindLong(14, album.getModifiedTime());
        albumsUpdateSQL.bindLong(15, revisionId);
        SQLHelper.bindObjectId(albumsUpdateSQL, album.getId(), 16, false);
        // Returns the number of rows changed, which is 0 if no album has this ID.
        return albumsUpdateSQL.executeUpdateDelete();
    }

    /**
     * Deletes an {@link Album} in the albums table
     */
    public int deleteAlbum(@NonNull final ObjectID objectId) {
        // remove the join associations
        if (joinDeleteSQL == null) {
            // Removes every album-to-photo link for this album; this has to run before the photo
            // cleanup, or the album's photos would still count as linked.
            joinDeleteSQL = database.compileStatement("DELETE FROM "
                    + Table.JOIN_ALBUMS_PHOTOS.getName() + " WHERE "
                    + JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_MSB.getSimpleName() + " = ? " + " AND "
                    + JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_LSB.getSimpleName() + " = ?");
        }
        joinDeleteSQL.clearBindings();
        SQLHelper.bindObjectId(joinDeleteSQL, objectId, 1, false);
        joinDeleteSQL.executeUpdateDelete();

        // garbage collect the photos
        if (photosGCSQL == null) {
            // Deletes every photo row that the inner query does not return. A photo is kept only
            // if some join row still points at it by both ID halves and its IS_STUB value is 0.
            // The statement scans the whole photos table, so unlinked photos from any album are
            // removed here, and stub photos are removed even when they are linked.
            photosGCSQL = database.compileStatement("DELETE FROM "
                    + Table.PHOTOS.getName()
                    + " WHERE "
                    + PhotoColumn.getRowIdName() + " NOT IN (" + " SELECT " + PhotoColumn.getRowIdName() + " FROM "
                    + Table.PHOTOS.getName() + " INNER JOIN "
                    + Table.JOIN_ALBUMS_PHOTOS.getName()
                    + " ON " + "("
                    + JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getName() + " = "
                    + PhotoColumn.OBJECT_ID_MSB.getName()
                    + " AND "
                    + JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getName() + " = "
                    + PhotoColumn.OBJECT_ID_LSB.getName()
                    + " )" + " "
                    + " WHERE " + PhotoColumn.IS_STUB.getName() + " = 0" + ")");
        }
        photosGCSQL.clearBindings();
        // The count of photos removed is discarded; the method returns only the number of album
        // rows deleted.
        photosGCSQL.executeUpdateDelete();
        // remove the album
        if (albumsDeleteSQL == null) {
            // The album row is deleted last, after its links and the photos they referenced.
            albumsDeleteSQL = database.compileStatement("DELETE FROM "
                    + Table.ALBUMS.getName() + " WHERE "
                    + AlbumColumn.OBJECT_ID_MSB.getSimpleName() + " = ? " + " AND "
                    + AlbumColumn.OBJECT_ID_LSB.getSimpleName() + " = ?");
        }
        albumsDeleteSQL.clearBindings();
        SQLHelper.bindObjectId(albumsDeleteSQL, objectId, 1, false);
        // Returns the number of album rows deleted, 0 for an unknown ID; the join delete and photo
        // cleanup have already run in that case.
        return albumsDeleteSQL.executeUpdateDelete();
    }

    /**
     * Closes all SQLStatements.
     */
    public void close() {
        // One try block covers all the closes, so an exception from one close skips the statements
        // after it, leaves them non-null, and is logged rather than rethrown.
        try {
            if (albumsInsertSQL != null) {
                albumsInsertSQL.close();
                // Setting the field to null makes the next call compile a new statement instead of
                // using the closed one.
                albumsInsertSQL = null;
            }
            if (albumsUpdateSQL != null) {
                albumsUpdateSQL.close();
                albumsUpdateSQL = null;
            }
            if (albumsExistsSQL != null) {
                albumsExistsSQL.close();
                albumsExistsSQL = null;
            }
            if (albumsDeleteSQL != null) {
                albumsDeleteSQL.close();
                albumsDeleteSQL = null;
            }
            if (joinDeleteSQL != null) {
                joinDeleteSQL.close();
                joinDeleteSQL = null;
            }
            if (photosGCSQL != null) {
                photosGCSQL.close();
                photosGCSQL = null;
            }
        }
        catch (final Exception e) {
            Log.ex(TAG, "An exception occured while closing SQLiteStatements", e);
        }
    }
}
