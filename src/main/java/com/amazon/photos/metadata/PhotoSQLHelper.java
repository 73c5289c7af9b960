/*
 * Writes photo rows and album-to-photo join rows to SQLite through prepared statements that are
 * compiled on first use and cached in fields until close. The insert-or-update methods first run a
 * count query on the ids, then choose the insert or the update path. Removal deletes join rows
 * first and then deletes the photo row once no join row references it. Cached statements are
 * reused, so bindings are cleared before each use. Calls on one instance that share a statement
 * should not run at the same time, because their bindings would interleave. After close, the next
 * call compiles its statement again.
 */
package com.amazon.photos.metadata;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.amazon.photos.Log;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
class PhotoSQLHelper {
    private static final String TAG = "PhotoSQLHelper";

    /**
     * Supplied by the caller; close releases only the statements and leaves this database open.
     */
    private final SQLiteDatabase database;

    /**
     * Each statement field stays null until its first use and is reset to null by close, which is
     * what the null checks before compiling rely on.
     */
    @CheckForNull
    private SQLiteStatement photosInsertSQL;
    @CheckForNull
    private SQLiteStatement photosUpdateSQL;
    @CheckForNull
    private SQLiteStatement photosExistsSQL;
    @CheckForNull
    private SQLiteStatement joinInsertSQL;
    @CheckForNull
    private SQLiteStatement joinUpdateSQL;
    /**
     * These fields are not annotated but follow the same lazy null-until-used pattern as the
     * annotated ones.
     */
    private SQLiteStatement joinDeleteSQL;
    // deletes every album join of a single photo
    private SQLiteStatement joinDeleteByPhotoSQL;
    private SQLiteStatement photosDeleteSQL;
    private SQLiteStatement joinExistsSQLNoAlbum;
    @CheckForNull
    private SQLiteStatement joinExistsSQL;
    @CheckForNull
    private SQLiteStatement joinCountPhotosInAlbum;

    public PhotoSQLHelper(final SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Insert or update an {@link Photo}
     *
     * @param photo the Photo to insert or update
     * @param isStub whether the photo is stored as a stub
     */
    public void insertOrUpdatePhoto(@NonNull final Photo photo, final boolean isStub) {
        // Counts PHOTOS rows matching both id halves; a count of 0 takes the insert path, anything
        // higher takes the update path.
        if (photosExistsSQL == null) {
            photosExistsSQL = database.compileStatement("SELECT count(*) FROM "
                    + MetadataDBImpl.Table.PHOTOS.getName() + " WHERE "
                    + MetadataDBImpl.PhotoColumn.OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                    + MetadataDBImpl.PhotoColumn.OBJECT_ID_LSB.getSimpleName() + " = ? ");
        }
        // Clearing drops the values bound by the previous call before the new id is bound.
        photosExistsSQL.clearBindings();

        // now bind
        SQLHelper.bindObjectId(photosExistsSQL, photo.getId(), 1, false);

        if (photosExistsSQL.simpleQueryForLong() <= 0) {
            insertPhoto(photo, isStub);
        } else {
            updatePhoto(photo, isStub);
        }
    }

    /**
     * Returns the new row id from executeInsert, which Android returns as -1 on failure.
     */
    public long insertPhoto(@NonNull final Photo photo, final boolean isStub) {
        if (photosInsertSQL == null) {
            photosInsertSQL = database.compileStatement("INSERT INTO "
                    + MetadataDBImpl.Table.PHOTOS.getName() + "("
                    + MetadataDBImpl.PhotoColumn.WIDTH.getSimpleName() + ", "
                    + MetadataDBImpl.PhotoColumn.HEIGHT.getSimpleName() + ", "
                    + MetadataDBImpl.PhotoColumn.NAME.getSimpleName() + ", "
                    + MetadataDBImpl.PhotoColumn.CREATED_TIMESTAMP.getSimpleName() + ", "
                    + MetadataDBImpl.PhotoColumn.IS_STUB.getSimpleName() + ", "
                    + MetadataDBImpl.PhotoColumn.ASSET_HASH.getSimpleName() + ", "
                    + MetadataDBImpl.PhotoColumn.OBJECT_ID_MSB.getSimpleName() + ", "
                    + MetadataDBImpl.PhotoColumn.OBJECT_ID_LSB.getSimpleName()
                    + ")"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        }
        // Parameters 1–6 carry width, height, name, timestamp, stub flag and asset hash;
        // bindObjectId at 7 fills the MSB and LSB placeholders 7 and 8, as the id calls elsewhere
        // step by two (1 then 3, 2 then 4).
        photosInsertSQL.clearBindings();
        photosInsertSQL.bindLong(1, photo.getWidth());
        photosInsertSQL.bindLong(2, photo.getHeight());
        String photoName = photo.getName();
        if (photoName == null) {
            photosInsertSQL.bindNull(3);
        } else {
            photosInsertSQL.bindString(3, photo.getName());
        }
        long createdDate = photo.getCreatedDate();
        // A created date of 0 is stored as NULL, matching PhotoImpl.create, which turns a NULL
        // timestamp back into 0.
        if (createdDate == 0) {
            photosInsertSQL.bindNull(4);
        } else {
            photosInsertSQL.bindLong(4, createdDate);
        }
        // The stub flag is stored as 1 or 0.
        photosInsertSQL.bindLong(5, isStub ? 1 : 0);
        photosInsertSQL.bindLong(6, photo.getAssetHash());
        SQLHelper.bindObjectId(photosInsertSQL, photo.getId(), 7, false);

        // insert the photo into the db
        return photosInsertSQL.executeInsert();
    }

    /**
     * Returns the number of rows changed, so 0 means no PHOTOS row had this id; the row is not
     * inserted in that case.
     */
    public int updatePhoto(@NonNull final Photo photo, final boolean isStub) {
        if (photosUpdateSQL == null) {
            photosUpdateSQL = database.compileStatement("UPDATE "
                    + MetadataDBImpl.Table.PHOTOS.getName() + " SET "
                    + MetadataDBImpl.PhotoColumn.WIDTH.getSimpleName() + " = ?, "
                    + MetadataDBImpl.PhotoColumn.HEIGHT.getSimpleName() + " = ?, "
                    + MetadataDBImpl.PhotoColumn.NAME.getSimpleName() + " = ?, "
                    + MetadataDBImpl.PhotoColumn.CREATED_TIMESTAMP.getSimpleName() + " = ?, "
                    + MetadataDBImpl.PhotoColumn.IS_STUB.getSimpleName() + " = ?, "
                    + MetadataDBImpl.PhotoColumn.ASSET_HASH.getSimpleName() + " = ?  WHERE "
                    + MetadataDBImpl.PhotoColumn.OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                    + MetadataDBImpl.PhotoColumn.OBJECT_ID_LSB.getSimpleName() + " = ? ");
        }
        photosUpdateSQL.clearBindings();
        photosUpdateSQL.bindLong(1, photo.getWidth());
        photosUpdateSQL.bindLong(2, photo.getHeight());
        String photoName = photo.getName();
        if (photoName == null) {
            photosUpdateSQL.bindNull(3);
        } else {
            photosUpdateSQL.bindString(3, photo.getName());
        }
        long createdDate = photo.getCreatedDate();
        if (createdDate == 0) {
            photosUpdateSQL.bindNull(4);
        } else {
            photosUpdateSQL.bindLong(4, createdDate);
        }
        // All six data columns are overwritten, including the name with NULL when the photo has
        // none.
        photosUpdateSQL.bindLong(5, isStub ? 1 : 0);
        photosUpdateSQL.bindLong(6, photo.getAssetHash());

        // The id goes to placeholders 7 and 8 in the WHERE clause.
        SQLHelper.bindObjectId(photosUpdateSQL, photo.getId(), 7, false);

        // now update
        return photosUpdateSQL.executeUpdateDelete();
    }

    /**
     * Insert or Update the photo to album relationship
     *
     * @param albumId  the id of the album
     * @param photo    the photo to map into the album
     * @param revision the revision in which this relationship was added
     */
    public void insertOrUpdatePhotoToAlbum(@NonNull final ObjectID albumId, @NonNull final Photo photo, final long revision) {
        // determine if the object to object relationship exists
        final String objectExistsSQL = "SELECT count(*) FROM "
                + MetadataDBImpl.Table.JOIN_ALBUMS_PHOTOS.getName() + " WHERE "
                + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_LSB.getSimpleName() + " = ?  AND "
                + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getSimpleName() + " = ? ";
        // The query string is rebuilt on every call, but it is compiled only the first time.
        if (joinExistsSQL == null) {
            joinExistsSQL = database.compileStatement(objectExistsSQL);
        }
        joinExistsSQL.clearBindings();

        // now bind
        SQLHelper.bindObjectId(joinExistsSQL, albumId, 1, false);
        // The album id fills placeholders 1–2 and the photo id fills 3–4, in the same order as the
        // WHERE clause.
        SQLHelper.bindObjectId(joinExistsSQL, photo.getId(), 3, false);

        long count = joinExistsSQL.simpleQueryForLong();
        // A new pair gets a join row; an existing pair has only its revision overwritten.
        if (count <= 0) {
            // insert
            insertPhotoToAlbum(albumId, photo, revision);
        } else {
            // update
            updatePhotoToAlbum(albumId, photo, revision);
        }
    }

    /**
     * Returns the join row id from executeInsert; the photo row itself is not touched.
     */
    public long insertPhotoToAlbum(
            @NonNull final ObjectID albumId,
            @NonNull final Photo photo,
            final long revision) {
        if (joinInsertSQL == null) {
            joinInsertSQL = database.compileStatement("INSERT INTO "
                    + MetadataDBImpl.Table.JOIN_ALBUMS_PHOTOS.getName() + "("
                    + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUM_REVISION_ID.getSimpleName() + ", "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_MSB.getSimpleName() + ", "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_LSB.getSimpleName() + ", "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getSimpleName() + ", "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getSimpleName()
                    + ")"
                    + " VALUES (?, ?, ?, ?, ?)");
        }
        joinInsertSQL.clearBindings();
        // The revision comes first because it is the first listed column, which puts the album id
        // at 2–3 and the photo id at 4–5.
        joinInsertSQL.bindLong(1, revision);
        SQLHelper.bindObjectId(joinInsertSQL, albumId, 2, false);
        SQLHelper.bindObjectId(joinInsertSQL, photo.getId(), 4, false);

        return joinInsertSQL.executeInsert();
    }

    /**
     * Returns the number of join rows whose revision was set; 0 if the album-photo pair has no
     * row.
     */
    public int updatePhotoToAlbum(
            @NonNull final ObjectID albumId,
            @NonNull final Photo photo,
            final long revision) {
        if (joinUpdateSQL == null) {
            joinUpdateSQL = database.compileStatement("UPDATE "
                    + MetadataDBImpl.Table.JOIN_ALBUMS_PHOTOS.getName() + " SET "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUM_REVISION_ID.getSimpleName() + " = ?  WHERE "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_LSB.getSimpleName() + " = ?  AND "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getSimpleName() + " = ? ");
        }
        joinUpdateSQL.clearBindings();
        joinUpdateSQL.bindLong(1, revision);
        SQLHelper.bindObjectId(joinUpdateSQL, albumId, 2, false);
        SQLHelper.bindObjectId(joinUpdateSQL, photo.getId(), 4, false);

        return joinUpdateSQL.executeUpdateDelete();
    }

    /**
     * Deletes the photo to album relationship, and the photo itself if no other album holds it
     *
     * @param albumId the owner id of the photo
     * @param photo   the Photo to delete
     * @return the number of photos left in the album
     */
    public long removePhotoFromAlbum(@NonNull final ObjectID albumId, @NonNull final Photo photo) {
        // The steps must run in this order: delete the join, count the photo's remaining joins,
        // then count the album's joins. If the join were deleted later, the photo would never look
        // orphaned.
        if (joinDeleteSQL == null) {
            joinDeleteSQL = database.compileStatement("DELETE FROM "
                    + MetadataDBImpl.Table.JOIN_ALBUMS_PHOTOS.getName() + " WHERE "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_LSB.getSimpleName() + " = ?  AND "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getSimpleName() + " = ? ");
        }

        joinDeleteSQL.clearBindings();
        SQLHelper.bindObjectId(joinDeleteSQL, albumId, 1, false);
        SQLHelper.bindObjectId(joinDeleteSQL, photo.getId(), 3, false);
        // Deleting a pair that has no join row is not an error; the later steps still run.
        joinDeleteSQL.execute();

        // now check other joins and delete if nothing else
        if (joinExistsSQLNoAlbum == null) {
            joinExistsSQLNoAlbum = database.compileStatement("SELECT count(*) FROM "
                    + MetadataDBImpl.Table.JOIN_ALBUMS_PHOTOS.getName() + " WHERE "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getSimpleName() + " = ? ");
        }
        joinExistsSQLNoAlbum.clearBindings();

        // now bind
        SQLHelper.bindObjectId(joinExistsSQLNoAlbum, photo.getId(), 1, false);
        // For example, a photo joined to albums A and B that is removed from A still has 1 join,
        // so its PHOTOS row is kept; removing it from B as well brings the count to 0 and the
        // photo row is deleted.
        long count = joinExistsSQLNoAlbum.simpleQueryForLong();
        if (count <= 0) {
            // This statement is shared with removePhoto, so whichever method runs first compiles
            // it.
            if (photosDeleteSQL == null) {
                photosDeleteSQL = database.compileStatement(
                        "DELETE FROM "
                                + MetadataDBImpl.Table.PHOTOS.getName() + " WHERE "
                                + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                                + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getSimpleName() + " = ? ");
            }
            photosDeleteSQL.clearBindings();

            SQLHelper.bindObjectId(photosDeleteSQL, photo.getId(), 1, false);
            photosDeleteSQL.execute();
        }

        // now determine if the albums is empty
        if (joinCountPhotosInAlbum == null) {
            // Counts what is left in the album after the removal; a result of 0 tells the caller
            // the album is now empty.
            joinCountPhotosInAlbum = database.compileStatement("SELECT count(*) FROM "
                    + MetadataDBImpl.Table.JOIN_ALBUMS_PHOTOS.getName() + " WHERE "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                    + MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_LSB.getSimpleName() + " = ? ");
        }
        joinCountPhotosInAlbum.clearBindings();

        // now bind
        SQLHelper.bindObjectId(joinCountPhotosInAlbum, albumId, 1, false);
        return joinCountPhotosInAlbum.simpleQueryForLong();
    }

    /**
     * Deletes the supplied photo and all of its photo to album relationships
     *
     * @param photoId the id of the photo to remove
     */
    public void removePhoto(@NonNull final ObjectID photoId) {
        // Join rows are deleted before the photo row, so no join row is left pointing at a deleted
        // photo.
        if (joinDeleteByPhotoSQL == null) {
            joinDeleteByPhotoSQL = database.compileStatement(
                    "DELETE FROM "
                            + MetadataDBImpl.Table.JOIN_ALBUMS_PHOTOS.getName() + " WHERE "
                            + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                            + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getSimpleName() + " = ? ");
        }
        joinDeleteByPhotoSQL.clearBindings();
        SQLHelper.bindObjectId(joinDeleteByPhotoSQL, photoId, 1, false);
        // Every album's join for this photo goes, not just one album's, unlike
        // removePhotoFromAlbum.
        joinDeleteByPhotoSQL.execute();

        if (photosDeleteSQL == null) {
            photosDeleteSQL = database.compileStatement(
                    "DELETE FROM "
                            + MetadataDBImpl.Table.PHOTOS.getName() + " WHERE "
                            + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getSimpleName() + " = ?  AND "
                            + MetadataDBImpl.JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getSimpleName() + " = ? ");
        }
        photosDeleteSQL.clearBindings();

        SQLHelper.bindObjectId(photosDeleteSQL, photoId, 1, false);
        photosDeleteSQL.execute();
    }


    /**
     * Closes each cached statement and resets it to null, so the helper can still be used after
     * close and will compile its statements again.
     */
    public void close() {
        try {
            if (photosInsertSQL != null) {
                photosInsertSQL.close();
                photosInsertSQL = null;
            }

            if (photosUpdateSQL != null) {
                photosUpdateSQL.close();
                photosUpdateSQL = null;
            }

            if (photosExistsSQL != null) {
                photosExistsSQL.close();
                photosExistsSQL = null;
            }

            if (joinInsertSQL != null) {
                joinInsertSQL.close();
                joinInsertSQL = null;
            }

            if (joinUpdateSQL != null) {
                joinUpdateSQL.close();
                joinUpdateSQL = null;
            }

            if (joinExistsSQL != null) {
                joinExistsSQL.close();
                joinExistsSQL = null;
            }

            if (joinCountPhotosInAlbum != null) {
                joinCountPhotosInAlbum.close();
                joinCountPhotosInAlbum = null;
            }

            if (joinDeleteSQL != null) {
                joinDeleteSQL.close();
                joinDeleteSQL = null;
            }

            if (joinDeleteByPhotoSQL != null) {
                joinDeleteByPhotoSQL.close();
                joinDeleteByPhotoSQL = null;
            }

            if (photosDeleteSQL != null) {
                photosDeleteSQL.close();
                photosDeleteSQL = null;
            }

            if (joinExistsSQLNoAlbum != null) {
                joinExistsSQLNoAlbum.close();
                joinExistsSQLNoAlbum = null;
            }
        } catch (final Exception e) {
            Log.ex(TAG, "An exception occured while closing SQLiteStatements", e);
        }
    }
}
