/*
 * Stores and reads album and photo metadata in a local SQLite database through a DBConnection,
 * which runs reads as query operations and writes inside transactions that supply album and photo
 * SQL helpers. Four tables are addressed through column enums that build both bare and
 * table-qualified column names. Queries are assembled with ExtSQLiteQueryBuilder and turned either
 * into single objects or into cursor lists sized by a count(*) run on the same builder. Sync is
 * done by persister objects whose before, persist and after calls must come in that order: before
 * fixes a revision, persist writes rows stamped with it, and after deletes rows carrying a
 * different revision and notifies observers. Album updates, deletions and cover changes also end
 * by notifying observers.
 */
package com.amazon.photos.metadata;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import com.amazon.onelens.serialization.ClientSyncContext;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.VisibleForTesting;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.layout.LayoutSort;
import com.amazon.photos.metrics.AggregatedMetricsCollector;
import com.amazon.photos.metrics.MetricsEvent;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.CursorList;
import com.amazon.photos.model.Metadata;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper;
import com.amazon.photos.provider.ImageSize;
import com.amazon.photos.service.sync.ChangeList;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.ParametersAreNonnullByDefault;

@DefaultAnnotation(value = NonNull.class)
@ParametersAreNonnullByDefault
public class MetadataDBImpl extends MetadataDB {

    /**
     * Used as the log tag and also as the metric name passed to incrementMetricCounter in syncIBF.
     */
    private static final String TAG = MetadataDBImpl.class.getSimpleName();

    static final String DB_NAME = "metadata.db";
    static final int DB_VERSION = 7;
    static final String ROOT_ALBUM_NAME = "/";
    /**
     * Row limit handed to the query builder for the photo lists built by getAlbumPhotos and
     * getAllPhotos.
     */
    static final int PHOTO_CURSOR_LIMIT = 256;
    /**
     * Row limit handed to the query builder for the sub-album lists built by getSubAlbums.
     */
    static final int ALBUM_CURSOR_LIMIT = 256;

    //region column enums
    interface Column {
        /**
         * Returns the table-qualified name used in joins, projections and WHERE clauses; the enums
         * also offer a bare name for compiled single-table statements, sort orders and cursor
         * column lookups.
         */
        @NonNull
        public String getName();
    }

    /**
     * Table names are the constant names themselves, so PHOTOS yields "PHOTOS"; the column enums
     * prefix these, so renaming a constant renames the table in every generated statement.
     */
    enum Table {
        PHOTOS,
        ALBUMS,
        JOIN_ALBUMS_PHOTOS,
        SYNC_STATUS;

        public String getName() {
            return this.toString();
        }
    }

    /**
     * Photo columns carry a table prefix: HEIGHT has the bare name PHOTOS_HEIGHT and the qualified
     * name PHOTOS.PHOTOS_HEIGHT, so names stay distinct when photo and album columns come back in
     * one joined row.
     */
    enum PhotoColumn
            implements Column {
        OBJECT_ID_MSB,
        OBJECT_ID_LSB,
        ASSET_HASH,
        HEIGHT,
        WIDTH,
        NAME,
        CREATED_TIMESTAMP,
        IS_STUB;

        /**
         * simpleName must stay declared above name: instance fields initialize in declaration
         * order and buildName reads getSimpleName, so swapping them would build "PHOTOS.null".
         */
        private final String simpleName = buildSimpleName();
        private final String name = buildName();
        /**
         * Static, so it is set after all constants exist; it always holds PHOTOS.rowid, SQLite's
         * implicit row id qualified with the photos table.
         */
        private static final String rowIdName = buildRowIdName();

        @Override
        public String getName() {
            return name;
        }

        public String getSimpleName() {
            return simpleName;
        }

        public static String getRowIdName() {
            return rowIdName;
        }

        @NonNull
        private String buildName() {
            return Table.PHOTOS.getName() + "." + getSimpleName();
        }

        @NonNull
        private String buildSimpleName() {
            return Table.PHOTOS.getName() + "_" + this.toString();
        }

        @NonNull
        private static String buildRowIdName() {
            return Table.PHOTOS.getName() + ".rowid";
        }
    }

    /**
     * Album columns follow the same prefix scheme, e.g. NAME becomes ALBUMS_NAME and
     * ALBUMS.ALBUMS_NAME. Each id is split into MSB and LSB halves as ObjectID is, and only the
     * first cover pair is joined to the photos table below.
     */
    enum AlbumColumn
            implements Column {
        OBJECT_ID_MSB,
        OBJECT_ID_LSB,

        PARENT_ID_LSB,
        PARENT_ID_MSB,

        ALBUM_COVER_ID1_MSB,
        ALBUM_COVER_ID1_LSB,
        ALBUM_COVER_ID2_MSB,
        ALBUM_COVER_ID2_LSB,
        ALBUM_COVER_ID3_MSB,
        ALBUM_COVER_ID3_LSB,
        ALBUM_COVER_ID4_MSB,
        ALBUM_COVER_ID4_LSB,
        ALBUM_COVER_ID5_MSB,
        ALBUM_COVER_ID5_LSB,

        NAME,
        MODIFIED_TIMESTAMP,
        ALBUMS_REVISION_ID;

        /**
         * As in PhotoColumn, simpleName must stay above name because buildName reads it during
         * instance initialization.
         */
        private final String simpleName = buildSimpleName();
        private final String name = buildName();

        public String getName() {
            return name;
        }

        public String getSimpleName() {
            return simpleName;
        }

        @NonNull
        private String buildName() {
            return Table.ALBUMS.getName() + "." + getSimpleName();
        }

        @NonNull
        private String buildSimpleName() {
            return Table.ALBUMS.getName() + "_" + this.toString();
        }
    }

    /**
     * Bare names here have no table prefix, so ALBUMS_OBJECT_ID_MSB stays as is and qualifies to
     * JOIN_ALBUMS_PHOTOS.ALBUMS_OBJECT_ID_MSB; getAlbumIdForPhoto looks cursor columns up by these
     * bare names.
     */
    enum JoinAlbumPhotoColumns
            implements Column {
        ALBUMS_OBJECT_ID_MSB,
        ALBUMS_OBJECT_ID_LSB,
        PHOTOS_OBJECT_ID_MSB,
        PHOTOS_OBJECT_ID_LSB,
        ALBUM_REVISION_ID;

        private final String simpleName = buildSimpleName();
        private final String name = buildName();

        public String getName() {
            return name;
        }

        public String getSimpleName() {
            return simpleName;
        }

        @NonNull
        private String buildName() {
            return Table.JOIN_ALBUMS_PHOTOS.getName() + "." + getSimpleName();
        }

        @NonNull
        private String buildSimpleName() {
            return this.toString();
        }
    }

    /**
     * Builds its names on every call instead of caching them; the bare name ALBUMS_REVISION_ID is
     * where the cold-boot handler writes and reads the current sync revision.
     */
    enum SyncStatusColumn implements Column {
        ALBUMS_REVISION_ID;

        public String getName() {
            return Table.SYNC_STATUS.getName() + "." + getSimpleName();
        }

        public String getSimpleName() {
            return this.toString();
        }
    }

    /**
     * Projections list qualified names in enum declaration order, which fixes the column order of
     * returned cursors.
     */
    private static final String[] PHOTOS_PROJECTION = getProjection(PhotoColumn.values());
    private static final String[] ALBUMS_PROJECTION = getProjection(AlbumColumn.values());
    /**
     * Album columns come first, then photo columns: 17 plus 8 gives 25 entries, so one row carries
     * an album and its first cover photo.
     */
    private static final String[] ALBUMS_PHOTOS_PROJECTION = getProjection(AlbumColumn.values(), PhotoColumn.values());
    private static final String[] ONLY_JOIN_PROJECTION = getProjection(JoinAlbumPhotoColumns.values());

    /**
     * Flattens the given column arrays, in argument order, into one array of qualified names; with
     * no arguments the result is empty.
     */
    private static String[] getProjection(Column[]... columns) {
        List<String> projectionList = new ArrayList<>();
        for (Column[] c: columns) {
            for (Column c2: c) {
                projectionList.add(c2.getName());
            }
        }
        String[] projection = new String[projectionList.size()];
        projectionList.toArray(projection);
        return projection;
    }

    //endregion

    //region private members
    private DBConnection dbConnection;
    private final Context context;
    /**
     * Shared between threads through atomic operations; changed only by incrementSessionCounter
     * and read by getSessionCounter.
     */
    private final AtomicInteger syncSessionCounter = new AtomicInteger(0);
    //endregion

    //region public members
    public MetadataDBImpl(@NonNull Context context) {
        // Uses the shared connection for this context, while the second constructor accepts any
        // DBConnection; in both cases onAccountChanged later replaces it with the shared instance.
        this.context = context;
        this.dbConnection = MetadataDBConnection.getInstance(context);
    }

    public MetadataDBImpl(@NonNull Context context, DBConnection dbConnection) {
        this.context = context;
        this.dbConnection = dbConnection;
    }

    /**
     * The value that reaches Integer.MAX_VALUE is replaced by 0, so once the counter has reached
     * 2147483646, the next call leaves 0 and counting restarts at 1.
     */
    public void incrementSessionCounter() {
        if (syncSessionCounter.incrementAndGet() == Integer.MAX_VALUE) {
            /* reset the synchronization session ID
             * at every INT_MAX sync session to avoid any integer overflow.
             */
            syncSessionCounter.set(0);
        }
    }

    public int getSessionCounter() {
        return syncSessionCounter.get();
    }
    //endregion

    //region overrides
    @Override
    public void onAccountChanged() {
        // Later calls, including those on persisters already handed out, read the new connection
        // because they access this field; cursor lists built earlier keep the connection they were
        // given.
        this.dbConnection = MetadataDBConnection.getInstance(context);
    }


    /**
     * The root is never read from the database: each call builds a new AlbumImpl with the root id,
     * an empty name, no cover photos and 0L.
     */
    @Override
    public Album getRootAlbum() {
        return new AlbumImpl(this, ObjectID.getRoot(), "", Collections.<ObjectID>emptyList(), 0L);
    }

    /**
     * The handlers below are written for the order before(), one or more persist calls, then
     * after().
     */
    public interface AlbumPersister {
        public void persistAlbums(List<Album> albums);

        public void before();

        public void after();
    }

    public interface PhotoPersister {
        public void persistPhotos(List<Photo> photos);

        public void before();

        public void after();
    }
    /**
     * Returns a full album sync handler that stamps every album it writes with one revision and
     * lets after() delete every album row not carrying it. Example: if currentTimeMillis returns
     * 1234567, the revision is 1234; before() stores 1234 in SYNC_STATUS, each persisted album is
     * written with 1234, and after() removes albums with any other revision, i.e. those this sync
     * did not return.
     */
    public AlbumPersister getColdBootSyncAlbumsHandler() {
        return new AlbumPersister() {

            // Fixed when the handler is created, in whole seconds; two handlers created within the
            // same second share a revision.
            private final long revisionId = System.currentTimeMillis()/1000;

            @Override
            public void persistAlbums(@NonNull final List<Album> albums) {
                Log.d(TAG, "MetadataDBImpl.SyncAlbumsHandler#onGetAlbumsSuccess(List<Album>, List<Photo>) invoked");

                dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<Void>() {
                    @Override
                    public Void perform(
                            SQLiteDatabase db,
                            AlbumSQLHelper albumSQLHelper,
                            PhotoSQLHelper photoSQLHelper) {

                        // The root id is added to the change list whenever a batch is non-empty;
                        // an empty batch adds nothing.
                        if (albums.size() > 0) {
                            albumsChangeList.add(ObjectID.getRoot(), ChangeList.ChangeType.MODIFIED);
                        }
                        for (Album album : albums) {
                            albumSQLHelper.insertOrUpdateAlbum(album, revisionId);
                            albumsChangeList.add(album.getId(), ChangeList.ChangeType.MODIFIED);
                            // Each album is closed right after it is written, so the caller must
                            // not use the list's albums afterwards.
                            album.close();
                        }
                        return null;
                    }
                });
            }

            // Declared after persistAlbums but still initialized when the handler is built, as all
            // instance fields are; it gathers changes from every batch and is sent to observers in
            // after().
            private @NonNull final ChangeList albumsChangeList = new ChangeList(DataSource.CLOUD);

            @Override
            public void before() {
                Log.d(TAG, "MetadataDBImpl.SyncAlbumsHandler#before() invoked");

                dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<Void>() {
                    @Override
                    public Void perform(
                            SQLiteDatabase db,
                            AlbumSQLHelper albumSQLHelper,
                            PhotoSQLHelper photoSQLHelper) {

                        // The UPDATE has no WHERE, so every SYNC_STATUS row gets this revision;
                        // after() reads it back through a scalar subquery.
                        Long[] args = { revisionId };

                        db.execSQL("UPDATE " + Table.SYNC_STATUS.getName()
                                + " SET " + SyncStatusColumn.ALBUMS_REVISION_ID.getSimpleName() + " = ?;", args);

                        return null;
                    }
                });
            }

            @Override
            public void after() {
                Log.d(TAG, "MetadataDBImpl.SyncAlbumsHandler#after() invoked");

                dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<Void>() {
                    @Override
                    public Void perform(
                            SQLiteDatabase db,
                            AlbumSQLHelper albumSQLHelper,
                            PhotoSQLHelper photoSQLHelper) {

                        // Rows whose revision differs from the stored one are those not written
                        // since before(); if before() were skipped, the stored value would be an
                        // older revision and the albums just written would be deleted. Rows with a
                        // NULL revision are kept, since a comparison with NULL is never true in
                        // SQL.
                        db.execSQL("DELETE FROM " + Table.ALBUMS.getName()
                                + " WHERE " + AlbumColumn.ALBUMS_REVISION_ID.getSimpleName()
                                + " !=  (SELECT " + SyncStatusColumn.ALBUMS_REVISION_ID.getSimpleName()
                                + " FROM " + Table.SYNC_STATUS.getName() + ");");

                        return null;
                    }
                });

                // Sent only after the delete transaction has run; deleted albums are not in the
                // change list, only the root and the albums written.
                notifyObservers(albumsChangeList);
            }
        };
    }

    /**
     * Returns a handler that refreshes one album's photo links using the album's
     * MODIFIED_TIMESTAMP as revision: before() reads it, persistPhotos links each photo with it,
     * and after() drops this album's links stamped with anything else. Example: if the album row
     * holds 42, links written now carry 42 and older links carrying 40 are removed.
     */
    public PhotoPersister getSyncAlbumHandler(@NonNull final ObjectID albumId) {
        return new PhotoPersister() {
            // Stays 0 until before() runs, so calling persistPhotos first stamps links with 0.
            private long revisionId;

            @Override
            public void persistPhotos(@NonNull final List<Photo> photos) {
                Log.v(TAG, "MetadataDBImpl.SyncAlbumHandler(" + albumId + ")#onGetPhotosSuccess(List<Photo>) invoked");

                insertPhotosInAlbum(photos, albumId, revisionId);
            }

            @Override
            public void before() {
                Log.v(TAG, "MetadataDBImpl.SyncAlbumHandler(" + albumId + ")#before() invoked");

                // Reads a single long; a missing album row raises SQLiteDoneException, which maps
                // to 0.
                Long queryResult = dbConnection.query(new DBConnection.SQLiteQueryOperation<Long>() {
                    @Override
                    public Long query(SQLiteDatabase db) {
                        final SQLiteStatement albumModDateSQL = db.compileStatement(
                                "SELECT " + AlbumColumn.MODIFIED_TIMESTAMP.getSimpleName()
                                        + " FROM " + Table.ALBUMS.getName()
                                        + " WHERE " + AlbumColumn.OBJECT_ID_MSB.getSimpleName()
                                        + " = ? "
                                        + " AND " + AlbumColumn.OBJECT_ID_LSB.getSimpleName()
                                        + " = ? ");
                        // Fills the two placeholders for the album id halves, starting at index 1.
                        SQLHelper.bindObjectId(albumModDateSQL, albumId, 1, false);
                        try {
                            return albumModDateSQL.simpleQueryForLong();
                        } catch (SQLiteDoneException exp) {
                            // No album row found: start from revision 0
                            return 0L;
                        } finally {
                            albumModDateSQL.close();
                        }
                    }
                });
                // A null result from the connection also falls back to 0.
                if (queryResult != null) {
                    revisionId = queryResult.longValue();
                } else {
                    revisionId = 0L;
                }
                Log.v(TAG, "MetadataDBImpl.SyncAlbumHandler(" + albumId + "): revisionId = " + revisionId);
            }

            @Override
            public void after() {
                Log.v(TAG, "MetadataDBImpl.SyncAlbumHandler(" + albumId + ")#after() invoked");

                // Links survive only while their revision equals the album's current
                // MODIFIED_TIMESTAMP; if that timestamp changed after before(), the links just
                // written are removed too. If the album row is gone, the subquery yields NULL and
                // no link is deleted.
                dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<Void>() {
                    @Override
                    public Void perform(SQLiteDatabase db, AlbumSQLHelper albumSQLHelper, PhotoSQLHelper photoSQLHelper) {
                        // Delete old photos in the album.
                        SQLiteStatement deletePhotosSQL = db.compileStatement("DELETE FROM "
                                + Table.JOIN_ALBUMS_PHOTOS.getName()
                                + " WHERE " + JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_MSB.getSimpleName()
                                + " = ? "
                                + " AND " + JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_LSB.getSimpleName()
                                + " = ? "
                                + " AND " + JoinAlbumPhotoColumns.ALBUM_REVISION_ID.getSimpleName() + " != ( SELECT "
                                + AlbumColumn.MODIFIED_TIMESTAMP.getSimpleName()
                                + " FROM " + Table.ALBUMS.getName()
                                + " WHERE " + AlbumColumn.OBJECT_ID_MSB.getSimpleName()
                                + " = ? "
                                + " AND " + AlbumColumn.OBJECT_ID_LSB.getSimpleName()
                                + " = ? )");
                        // The statement has four placeholders: the join row's album id pair at 1
                        // and 2, and the subquery's id pair at 3 and 4, both bound to the same
                        // album.
                        SQLHelper.bindObjectId(deletePhotosSQL, albumId, 1, false);
                        SQLHelper.bindObjectId(deletePhotosSQL, albumId, 3, false);
                        deletePhotosSQL.executeUpdateDelete();
                        deletePhotosSQL.close();

                        return null;
                    }
                });

                // The album is re-read after the transaction; if it no longer exists, no
                // notification is sent.
                Album album = getAlbum(albumId);
                if (album != null) {
                    notifyObservers(album, ChangeList.ChangeType.UPDATED);
                }
            }
        };
    }

    /**
     * The root id is answered without a query. Other ids are looked up with the album's first
     * cover photo joined in; the LEFT OUTER JOIN keeps albums with no cover or with a missing
     * cover row, leaving photo columns NULL. Returns null when no row matches.
     */
    @Override
    @CheckForNull
    public Album getAlbum(@NonNull ObjectID id) {
        if (id.isRoot()) {
            return getRootAlbum();
        }
        ExtSQLiteQueryBuilder qb = new ExtSQLiteQueryBuilder();
        qb.setTables(Table.ALBUMS.getName()
                + " LEFT OUTER JOIN "
                + Table.PHOTOS.getName()
                + " ON ("
                + AlbumColumn.ALBUM_COVER_ID1_LSB.getName()
                + " = " + PhotoColumn.OBJECT_ID_LSB.getName()
                + " AND " + AlbumColumn.ALBUM_COVER_ID1_MSB.getName()
                + " = " + PhotoColumn.OBJECT_ID_MSB.getName() + ")");
        qb.setProjection(ALBUMS_PHOTOS_PROJECTION);
        qb.appendWhere(AlbumColumn.OBJECT_ID_MSB.getName() + " = ? AND ");
        qb.appendWhere(AlbumColumn.OBJECT_ID_LSB.getName() + " = ?");
        // Each id is bound as two signed longs written as decimal strings, e.g. halves 5 and -3
        // become "5" and "-3".
        String[] selectionArgs = new String[]{"" + id.getMostSignificantBits(), "" + id.getLeastSignificantBits()};
        qb.setSelectionArgs(selectionArgs);
        return queryAlbum(qb);
    }

    /**
     * With ignoreStubs set, the stub filter sits between the two id clauses; it has no
     * placeholder, so both branches bind the same two arguments, MSB then LSB. Returns null when
     * no row matches.
     */
    @CheckForNull
    public Photo getPhoto(@NonNull ObjectID id, boolean ignoreStubs) {
        ExtSQLiteQueryBuilder qb = new ExtSQLiteQueryBuilder();
        qb.setTables(Table.PHOTOS.getName());
        qb.setProjection(PHOTOS_PROJECTION);
        // Each fragment ends in AND so the next appendWhere completes the condition; the LSB
        // clause must come last.
        qb.appendWhere(PhotoColumn.OBJECT_ID_MSB.getName() + " = ? AND ");
        String[] selectionArgs;
        if (ignoreStubs) {
            qb.appendWhere(PhotoColumn.IS_STUB.getName() + " = 0 AND ");
            selectionArgs = new String[]{"" + id.getMostSignificantBits(), "" + id.getLeastSignificantBits()};
        } else {
            selectionArgs = new String[]{"" + id.getMostSignificantBits(), "" + id.getLeastSignificantBits()};
        }
        qb.appendWhere(PhotoColumn.OBJECT_ID_LSB.getName() + " = ?");
        qb.setSelectionArgs(selectionArgs);
        return queryPhoto(qb);
    }

    @Override
    @CheckForNull
    public Photo getPhoto(@NonNull ObjectID id) {
        // Stub photos are not filtered out here.
        return getPhoto(id, false);
    }

    /**
     * All photos are written in one transaction: each photo row is inserted or updated, then
     * linked to the album with the given revision, which the album sync handler's after() compares
     * against the album's timestamp.
     */
    @VisibleForTesting
    void insertPhotosInAlbum(final List<Photo> photos, final ObjectID albumId, final long revisionId) {
        dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<Void>() {
            @Override
            public Void perform(SQLiteDatabase db, AlbumSQLHelper albumSQLHelper, PhotoSQLHelper photoSQLHelper) {
                for (Photo photo : photos) {
                    photoSQLHelper.insertOrUpdatePhoto(photo, false);
                    photoSQLHelper.insertOrUpdatePhotoToAlbum(albumId, photo, revisionId);
                }
                return null;
            }
        });
    }

    /**
     * The album is stored with revision 0L, so a later cold-boot after() deletes it unless that
     * sync writes it again with its own, nonzero revision. The returned object is the in-memory
     * album built before the write, returned whatever the write did.
     */
    @Override
    public Album createAlbum(@NonNull ObjectID id, String albumName) {
        final AlbumImpl album = new AlbumImpl(this,id, albumName, Collections.<ObjectID>emptyList(), 0L);
        dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<Void>() {
            @Override
            public Void perform(SQLiteDatabase db, AlbumSQLHelper albumSQLHelper, PhotoSQLHelper photoSQLHelper) {
                albumSQLHelper.insertOrUpdateAlbum(album, 0L);
                return null;
            }
        });
        return album;
    }

    @Override
    @NonNull
    public CursorList<Album> getSubAlbums(@NonNull ObjectID albumId) {
        return getSubAlbums(albumId, LayoutSort.NAME_ASC);
    }

    /**
     * For the root, top-level albums are those with both parent halves NULL, and rows where either
     * id half is 0 are left out; otherwise children match on the parent id pair. The root case has
     * no placeholders, so selectionArgs stays null.
     */
    @Override
    @NonNull
    public CursorList<Album> getSubAlbums(@NonNull ObjectID albumId, @NonNull LayoutSort sortOrder) {
        ExtSQLiteQueryBuilder qb = new ExtSQLiteQueryBuilder();
        qb.setTables(Table.ALBUMS.getName()
                + " LEFT OUTER JOIN "
                + Table.PHOTOS.getName()
                + " ON ("
                + AlbumColumn.ALBUM_COVER_ID1_LSB.getName()
                + " = " + PhotoColumn.OBJECT_ID_LSB.getName()
                + " AND " + AlbumColumn.ALBUM_COVER_ID1_MSB.getName()
                + " = " + PhotoColumn.OBJECT_ID_MSB.getName() + ")");
        qb.setProjection(ALBUMS_PHOTOS_PROJECTION);
        String[] selectionArgs = null;
        if (albumId.isRoot()) {
            qb.appendWhere(AlbumColumn.PARENT_ID_MSB.getName() + " IS NULL AND ");
            qb.appendWhere(AlbumColumn.PARENT_ID_LSB.getName() + " IS NULL AND ");
            qb.appendWhere(AlbumColumn.OBJECT_ID_MSB.getName() + " != 0 AND ");
            qb.appendWhere(AlbumColumn.OBJECT_ID_LSB.getName() + " != 0 ");
        } else {
            qb.appendWhere(AlbumColumn.PARENT_ID_MSB.getName() + " = ? AND ");
            qb.appendWhere(AlbumColumn.PARENT_ID_LSB.getName() + " = ? ");
            selectionArgs = new String[]{"" + albumId.getMostSignificantBits(), "" + albumId.getLeastSignificantBits()};
        }
        qb.setSelectionArgs(selectionArgs);
        qb.setLimit(ALBUM_CURSOR_LIMIT);
        // NAME_ASC sorts by album name and DATE_DESC by modified time, newest first; any other
        // LayoutSort sets no sort order.
        switch (sortOrder) {
            case NAME_ASC:
                qb.setSortOrder(AlbumColumn.NAME.getSimpleName() + " ASC");
                break;
            case DATE_DESC:
                qb.setSortOrder(AlbumColumn.MODIFIED_TIMESTAMP.getSimpleName() + " DESC");
                break;
            default:
                break;
        }
        return queryAlbumList(qb);
    }

    /**
     * Lists the album's photos oldest first.
     */
    @Override
    @NonNull
    public CursorList<Photo> getAlbumPhotos(@NonNull ObjectID albumId) {
        return getAlbumPhotos(albumId, false);
    }

    /**
     * Walks join rows to both their album and their photo, keeping only non-stub photos; since
     * both joins are inner, a join row whose album or photo row is missing drops out. Sorted by
     * creation time, ascending unless reverse is set.
     */
    @NonNull
    public CursorList<Photo> getAlbumPhotos(@NonNull ObjectID albumId, boolean reverse) {
        ExtSQLiteQueryBuilder qb = new ExtSQLiteQueryBuilder();
        qb.setTables(Table.JOIN_ALBUMS_PHOTOS.getName()
                + " INNER JOIN "
                + Table.ALBUMS.getName()
                + " ON ("
                + AlbumColumn.OBJECT_ID_MSB.getName()
                + " = " + JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_MSB.getName()
                + " AND " + AlbumColumn.OBJECT_ID_LSB.getName()
                + " = " + JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_LSB.getName() + ")"
                + " INNER JOIN "
                + Table.PHOTOS.getName()
                + " ON ("
                + PhotoColumn.OBJECT_ID_MSB.getName()
                + " = " + JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getName()
                + " AND "
                + PhotoColumn.OBJECT_ID_LSB.getName()
                + " = " + JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getName() + ")");

        qb.setProjection(PHOTOS_PROJECTION);
        qb.appendWhere(PhotoColumn.IS_STUB.getName() + " = 0 ");
        // Although albumId is declared non-null, a null skips the album filter and lists non-stub
        // photos of every album; a photo linked to two albums then appears twice.
        if (albumId != null) {
            qb.appendWhere(" AND ");
            qb.appendWhere(AlbumColumn.OBJECT_ID_MSB.getName() + " = ? AND ");
            qb.appendWhere(AlbumColumn.OBJECT_ID_LSB.getName() + " = ? ");
            String[] selectionArgs = new String[]{"" + albumId.getMostSignificantBits(), "" + albumId.getLeastSignificantBits()};
            qb.setSelectionArgs(selectionArgs);
        }
        if (reverse) {
            qb.setSortOrder(PhotoColumn.CREATED_TIMESTAMP.getSimpleName() + " DESC");
        } else {
            qb.setSortOrder(PhotoColumn.CREATED_TIMESTAMP.getSimpleName() + " ASC");
        }
        qb.setLimit(PHOTO_CURSOR_LIMIT);
        return queryPhotoList(qb);
    }

    /**
     * Builds an album from the first row only and, once a cursor is open, closes it on every path;
     * a null cursor or an empty result gives null.
     */
    @CheckForNull
    private Album queryAlbum (@NonNull final ExtSQLiteQueryBuilder qb) {
        return dbConnection.query(new DBConnection.SQLiteQueryOperation<Album>() {
            @Override
            public Album query(SQLiteDatabase db) {
                AlbumImpl album = null;
                Cursor cursor = qb.query(db);
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        return album;
                    }
                    try {
                        album = AlbumImpl.create(MetadataDBImpl.this, cursor);
                    } finally {
                        cursor.close();
                    }
                }
                return album;
            }
        });
    }

    /**
     * Same pattern as queryAlbum for photos: first row only, null when there is no cursor or no
     * row.
     */
    @CheckForNull
    private Photo queryPhoto (@NonNull final ExtSQLiteQueryBuilder qb) {
        return dbConnection.query(new DBConnection.SQLiteQueryOperation<Photo>() {
            @Override
            public Photo query(SQLiteDatabase db) {
                PhotoImpl photo = null;
                Cursor cursor = qb.query(db);
                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        return photo;
                    }
                    try {
                        photo = PhotoImpl.create(cursor);
                    } finally {
                        cursor.close();
                    }
                }
                return photo;
            }
        });
    }

    /**
     * Runs the builder once with count(*) as projection to learn the row count, then hands the
     * builder, the connection and that count to the list instead of rows. Example: 3 matching
     * albums give a list built with count 3. If the count cursor or the whole query is null, the
     * count-0 list is returned, so the result is never null.
     */
    private CursorList<Album> queryAlbumList(@NonNull final ExtSQLiteQueryBuilder qb) {
        final ImmutableAlbumCursorListImpl nones = new ImmutableAlbumCursorListImpl(this, dbConnection, qb, 0);
        ImmutableAlbumCursorListImpl albumList = dbConnection.query(new DBConnection.SQLiteQueryOperation<ImmutableAlbumCursorListImpl>() {
            @Override
            public ImmutableAlbumCursorListImpl query(SQLiteDatabase db) {
                ImmutableAlbumCursorListImpl albumList = nones;
                final String[] countProjection = new String[]{"count(*)"};
                Cursor cursor = qb.query(db, countProjection);
                if (cursor == null) {
                    return albumList;
                }
                // A count(*) without grouping always yields one row, so moveToFirst is not
                // checked.
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                cursor.close();
                albumList = new ImmutableAlbumCursorListImpl(MetadataDBImpl.this, dbConnection, qb, count);
                return albumList;
            }
        });
        if(albumList == null) {
            albumList = nones;
        }
        return albumList;
    }

    /**
     * Same count-then-build pattern as queryAlbumList, with a count-0 photo list as the fallback.
     */
    private CursorList<Photo> queryPhotoList(@NonNull final ExtSQLiteQueryBuilder qb) {
        final ImmutablePhotoCursorListImpl nones = new ImmutablePhotoCursorListImpl(dbConnection, qb, 0);
        ImmutablePhotoCursorListImpl photoList = dbConnection.query(new DBConnection.SQLiteQueryOperation<ImmutablePhotoCursorListImpl>() {
            @Override
            public ImmutablePhotoCursorListImpl query(SQLiteDatabase db) {
                ImmutablePhotoCursorListImpl photoList = nones;
                final String[] countProjection = new String[]{"count(*)"};
                Cursor cursor = qb.query(db, countProjection);
                if (cursor == null) {
                    return photoList;
                }
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                cursor.close();
                photoList = new ImmutablePhotoCursorListImpl(dbConnection, qb, count);
                return photoList;
            }
        });
        if(photoList == null) {
            photoList = nones;
        }
        return photoList;
    }

    /**
     * Assets are not served by this metadata store; every call throws
     * UnsupportedOperationException.
     */
    @Override
    public BitmapHelper.TrackedBitmap getAsset(Photo photo, ImageSize size) {
        throw new UnsupportedOperationException();
    }

    /**
     * Notifies observers with MODIFIED when the update succeeds.
     */
    @Override
    public boolean updateAlbumMetadata(@NonNull Album album) {
        return updateAlbumMetadata(album, true);
    }

    /**
     * An update succeeds only when exactly one row changed; zero or several rows count as failure.
     * The result is true only when notify is set and the update succeeded, so with notify false
     * this always returns false.
     */
    public boolean updateAlbumMetadata(@NonNull final Album album, boolean notify) {
        Boolean updated = dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<Boolean>() {
            @Override
            public Boolean perform(SQLiteDatabase db, AlbumSQLHelper albumSQLHelper,
                                   PhotoSQLHelper photoSQLHelper) {
                // Passes revision 0L, the same value createAlbum uses.
                final int updatedRows = albumSQLHelper.updateAlbum(album, 0L);

                return updatedRows == 1;
            }
        });
        if (notify && updated != null && updated) {
            notifyObservers(album, ChangeList.ChangeType.MODIFIED);
            return true;
        }
        return false;
    }

    /**
     * Observers get REMOVED even if no row was deleted, since the transaction's outcome is not
     * checked.
     */
    @Override
    public void deleteAlbumMetadata(@NonNull final Album album) {
        dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<Void>() {
            @Override
            public Void perform(SQLiteDatabase db, AlbumSQLHelper albumSQLHelper, PhotoSQLHelper photoSQLHelper) {
                albumSQLHelper.deleteAlbum(album.getId());
                return null;
            }
        });
        notifyObservers(album, ChangeList.ChangeType.REMOVED);
    }

    /**
     * Removes each photo from the album in its own transaction while tracking cover changes. If a
     * removal leaves the album empty, the album is deleted, observers get REMOVED and the
     * remaining photos are not processed. Otherwise a changed cover list is saved without
     * notification and one UPDATED is sent. Example: covers [A, B], deleting A leaves [B];
     * deleting A and B leaves [] and the album's first remaining photo becomes the cover.
     */
    @Override
    public void deletePhotoMetadata(@NonNull final ObjectID parentAlbumId, final Photo... photos) {
        // A missing parent album ends the call with no change and no notification.
        Album parentAlbum = getAlbum(parentAlbumId);
        if (parentAlbum == null) {
            return;
        }
        List<ObjectID> coverPhotos = parentAlbum.getAlbumCoverPhotos();
        boolean updated = false;
        for (final Photo photo : photos) {
            Long remainingPhotosInAlbum = dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<Long>() {
                @Override
                public Long perform(SQLiteDatabase db, AlbumSQLHelper albumSQLHelper, PhotoSQLHelper photoSQLHelper) {
                    // The returned count is compared with 0 below; zero deletes the whole album.
                    return photoSQLHelper.removePhotoFromAlbum(parentAlbumId, photo);
                }
            });
            // List.remove(Object) drops only the first equal id.
            if (coverPhotos.contains(photo.getId())) {
                coverPhotos.remove(photo.getId());
                updated = true;
            }
            if (remainingPhotosInAlbum != null && remainingPhotosInAlbum == 0 && parentAlbum != null) {
                deleteAlbumMetadata(parentAlbum);
                return;
            }
        }
        if (updated) {
            // The album is re-read so the saved object reflects the removals, while the stored
            // cover list is the one from the first read minus the removed ids.
            parentAlbum = getAlbum(parentAlbumId);
            if (parentAlbum == null) {
                return;
            }
            //if no cover photo is left, use the first photo in the album as the cover photo
            //if there is any Photo in the album
            if (coverPhotos.isEmpty()){
                // Which photo becomes the cover depends on the order getPhotos returns; nothing is
                // added when the album has no photos left.
                List<Photo> remainingPhotos = parentAlbum.getPhotos();
                if (!remainingPhotos.isEmpty()){
                    final Photo newCover = remainingPhotos.get(0);
                    coverPhotos.add(newCover.getId());
                }
            }
            parentAlbum.setAlbumCoverPhotos(coverPhotos);
            updateAlbumMetadata(parentAlbum, false); // We will notify our observers on the next call, so not need to do that here.
        }
        // Sent whether or not covers changed; when the album was re-read, observers receive the
        // re-read object.
        notifyObservers(parentAlbum, ChangeList.ChangeType.UPDATED);
    }

    /**
     * Upserts the given photos in one transaction; the flag is true for any photo with a width or
     * height of zero or less, e.g. 0 by 300 gives true and 640 by 480 gives false. A render is
     * then requested if the current view mode is ALBUM_COVER_VIEW.
     */
    public void addCoverPhotos(@NonNull final List<Photo> photos) {
        final Boolean succeeded = dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<Boolean>() {
            @Override
            public Boolean perform (final SQLiteDatabase db,
                                    final AlbumSQLHelper albumSQLHelper,
                                    final PhotoSQLHelper photoSQLHelper) {

                for (Photo photo: photos) {
                    photoSQLHelper.insertOrUpdatePhoto(photo, photo.getWidth() <= 0 || photo.getHeight() <=0 ? true : false);
                }

                return true;
            }
        });

        /* trigger adjusting asset size
         * if current state is album-cover view */
        StateManager stateManager = GlobalScope.getInstance().createStateManager();
        // A null transaction result or a missing state manager skips the render request.
        if (succeeded != null
                && succeeded
                && stateManager != null
                && stateManager.getCurrentState().getViewMode() == ViewMode.ALBUM_COVER_VIEW) {
            stateManager.requestRender();
        }
    }

    /**
     * Unlinks every given item from the album in one transaction and sends no notification; each
     * item must be a Photo, as the cast throws ClassCastException otherwise.
     */
    public void removePhotosFromAlbum(@NonNull final Album album, @NonNull final List<Metadata> photos) {
        dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<Boolean>() {
            @Override
            public Boolean perform (final SQLiteDatabase db,
                                    final AlbumSQLHelper albumSQLHelper,
                                    final PhotoSQLHelper photoSQLHelper) {
                final ObjectID albumId = album.getId();
                for (Metadata mPhoto : photos) {
                    Photo photo = (Photo)mPhoto;
                    Log.v(TAG, "Removing " + photo.getId() + " from " + album.getName());
                    photoSQLHelper.removePhotoFromAlbum(albumId, photo);
                }

                return true;
            }
        });

        Log.d(TAG, "Finished Copying Photos");
    }

    /**
     * Applies the sync context's differences inside one transaction through a MetadataDBIBFApplier
     * bound to the album. A false result from applyDifference only increments a merge-conflict
     * metric; the applier is still returned. If it reports a database change, its modified-album
     * change list is sent to observers and returned; otherwise an empty CLOUD change list is
     * returned, so the result is never null.
     */
    public ChangeList syncIBF(@NonNull final ClientSyncContext syncContext, @NonNull final ObjectID albumId){
        MetadataDBIBFApplier applier = dbConnection.executeTransactionally(new DBConnection.SQLiteModificationOperation<MetadataDBIBFApplier>() {
            @Override
            public MetadataDBIBFApplier perform(final SQLiteDatabase db, final AlbumSQLHelper albumSQLHelper, final PhotoSQLHelper photoSQLHelper) {
                MetadataDBIBFApplier applier = new MetadataDBIBFApplier(albumId, photoSQLHelper, albumSQLHelper, MetadataDBImpl.this);
                if (!syncContext.applyDifference(applier)) {
                    AggregatedMetricsCollector metrics = GlobalScope.getInstance().createAggregatedMetricsCollector();
                    metrics.incrementMetricCounter(TAG, MetricsEvent.SENNA_IBF_MERGE_CONFLICT, "Count");
                }
                return applier;
            }
        });
        ChangeList modifiedAlbums;
        if (applier != null && applier.updatedDatabase()) {
            modifiedAlbums = applier.getModifiedAlbums();
            notifyObservers(modifiedAlbums);
        } else {
            modifiedAlbums = new ChangeList(DataSource.CLOUD);
        }
        return modifiedAlbums;
    }

    /**
     * True when no album besides the root is counted, or when the count query returns null.
     */
    public boolean isEmpty() {
        final Long albumCount = dbConnection.query(new CountQuery());
        return  (albumCount == null || albumCount == 0);
    }

    /**
     * The root's id halves are written into the SQL as literal numbers. A row is counted only when
     * both of its halves differ from the root's, so a row matching the root in either half is left
     * out.
     */
    private static final class CountQuery implements DBConnection.SQLiteQueryOperation<Long> {
        @Override
        public Long query(SQLiteDatabase db) {
            final SQLiteStatement countSQL = db.compileStatement(
                    "SELECT count(*) FROM " + Table.ALBUMS.getName()
                        + " WHERE " + AlbumColumn.OBJECT_ID_MSB.getSimpleName() + " != " + ObjectID.getRoot().getMostSignificantBits()
                        + " AND " + AlbumColumn.OBJECT_ID_LSB.getSimpleName() + " != " + ObjectID.getRoot().getLeastSignificantBits()
            );
            try {
                return countSQL.simpleQueryForLong();
            } finally {
                countSQL.close();
            }
        }
    }

    /**
     * Returns the album of the first join row for the photo, or null when the photo has no link;
     * with links to several albums, the one returned depends on row order. The cursor outlives the
     * query operation and is closed here in finally; a NULL album half raises
     * NullPointerException.
     */
    @CheckForNull
    public ObjectID getAlbumIdForPhoto(ObjectID photoId) {
        final ExtSQLiteQueryBuilder qb = new ExtSQLiteQueryBuilder();
        qb.setTables(Table.JOIN_ALBUMS_PHOTOS.getName());
        qb.setProjection(ONLY_JOIN_PROJECTION);
        qb.appendWhere(JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getName() + " = ? AND ");
        qb.appendWhere(JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getName() + " = ? ");
        String selectionArgs[] = new String[]{"" + photoId.getMostSignificantBits(), "" + photoId.getLeastSignificantBits()};
        qb.setSelectionArgs(selectionArgs);
        final Cursor cursor = dbConnection.query(new DBConnection.SQLiteQueryOperation<Cursor>() {
            @Override
            public Cursor query(SQLiteDatabase db) {
                return qb.query(db);
            }
        });
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int albumIDMSBIndex = cursor.getColumnIndex(MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_MSB.getSimpleName());
                int albumIDLSBIndex = cursor.getColumnIndex(MetadataDBImpl.JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_LSB.getSimpleName());
                if (cursor.isNull(albumIDMSBIndex) || cursor.isNull(albumIDLSBIndex)) {
                    throw new NullPointerException();
                }
                return new ObjectID(cursor.getLong(albumIDMSBIndex), cursor.getLong(albumIDLSBIndex));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the connection current at call time, which onAccountChanged may replace afterwards.
     */
    DBConnection getDBConnection(){
        return this.dbConnection;
    }

    /**
     * Lists non-stub photos straight from the photos table, newest first, regardless of album
     * links, within the photo cursor limit.
     */
    @NonNull
    public CursorList<Photo> getAllPhotos() {
        ExtSQLiteQueryBuilder qb = new ExtSQLiteQueryBuilder();
        qb.setTables(Table.PHOTOS.getName());
        qb.setProjection(PHOTOS_PROJECTION);
        qb.setSortOrder(PhotoColumn.CREATED_TIMESTAMP.getSimpleName() + " DESC");
        qb.appendWhere(PhotoColumn.IS_STUB.getName() + " = 0 ");
        qb.setLimit(PHOTO_CURSOR_LIMIT);
        return queryPhotoList(qb);
    }
}
