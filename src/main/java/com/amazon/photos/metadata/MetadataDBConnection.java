/*
 * Opens, shares and disposes of one SQLite handle per account partition, and defines that
 * database's schema. getInstance reads the partition id from the signed-in Amazon account, and the
 * private helper names the database file after it; with no account signed in, a no-op connection
 * is returned instead. query and executeTransactionally each claim the handle through
 * getConnection and give it back through releaseConnection. Those two keep a claim count, so
 * overlapping calls share one open handle, which is closed when the last claim is released.
 * deleteDatabase, and finalize when the signed-in account has changed, wipe this partition's
 * tables and file.
 */
package com.amazon.photos.metadata;

import android.accounts.Account;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.metadata.MetadataDBImpl.AlbumColumn;
import com.amazon.photos.metadata.MetadataDBImpl.JoinAlbumPhotoColumns;
import com.amazon.photos.metadata.MetadataDBImpl.PhotoColumn;
import com.amazon.photos.metadata.MetadataDBImpl.SyncStatusColumn;
import com.amazon.photos.metadata.MetadataDBImpl.Table;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * SQLite Database implementation of the metadata database.
 */
@ParametersAreNonnullByDefault
public class MetadataDBConnection implements DBConnection {

    private static final String TAG = MetadataDBConnection.class.getSimpleName();

    @NonNull
    private final Context context;

    /**
     * Built once in the constructor with the partition id, so every handle this object opens
     * points at the same file.
     */
    @NonNull
    private final MetadataSQLiteOpenHelper openHelper;

    /**
     * Even though {@link #connection} is private, {@link #releaseConnection()} and {@link #getConnection()}
     * set it. This class owns the lifecycle of the connection ({@link SQLiteDatabase}) and opens / closes
     * it as needed. This is done by keeping track of {@link #connectionCount}.
     */
    @CheckForNull
    private SQLiteDatabase connection;

    /**
     * Number of times a connection has been claimed.
     */
    @NonNull
    private int connectionCount;

    /**
     * Read from the account's user data in getInstance, or passed in directly by getTestInstance.
     * It names the database file, and finalize compares it against the account signed in at that
     * time.
     */
    private final String partitionId;

    /**
     * Returns an instance of {@link MetadataDBConnection}.
     *
     * @param context {@link Context}
     * @return an instance of {@link MetadataDBConnection}
     */
    @NonNull
    public static DBConnection getInstance(Context context) {
        final AmazonAccountManager accountManager = new AmazonAccountManager(context);

        // if there is no account connected
        if (!accountManager.hasAmazonAccount()) {
            // The shared no-op connection, whose operations return null without touching storage,
            // is returned when no account is signed in.
            return NoOpDBConnection.getInstance();
        }

        final Account account = accountManager.getAmazonAccount();
        // The account id property becomes the partition id, so each account gets its own file; for
        // example, an id of 123 opens 123.metadata.db.
        final String partitionId = accountManager.getUserData(account, "com.amazon.dcp.sso.property.account.acctId");
        return new MetadataDBConnection(context, partitionId);
    }

    /**
     * Skips the account lookup and uses the given partition id as is, so it returns a real
     * connection even when no account is signed in.
     */
    public static DBConnection getTestInstance(Context context, String partitionId) {
        return new MetadataDBConnection(context, partitionId);
    }

    @Override
    public String getPartitionId() {
        return this.partitionId;
    }

    /**
     * Private, so callers go through the two factory methods; no handle is opened here, because
     * the first getConnection call opens it.
     */
    private MetadataDBConnection(Context context, String partitionId) {
        this.context = context;
        openHelper = new MetadataSQLiteOpenHelper(context, partitionId);
        this.partitionId = partitionId;
        connectionCount = 0;
        connection = null;
    }

    @Override
    @CheckForNull
    public <V> V query(@NonNull SQLiteQueryOperation<V> queryOperation) {
        // The claim is released in the finally block, so the count drops back even when the query
        // operation throws.
        try {
            SQLiteDatabase db = getConnection();
            return queryOperation.query(db);
        } finally {
            releaseConnection();
        }
    }

    @Override
    @CheckForNull
    public <V> V executeTransactionally(@NonNull SQLiteModificationOperation<V> modificationOperation) {
        // The handle is claimed before the helpers are built on it, and the finally block below
        // returns that claim on every exit.
        SQLiteDatabase db = getConnection();
        AlbumSQLHelper albumHelper = new AlbumSQLHelper(db);
        PhotoSQLHelper photoHelper = new PhotoSQLHelper(db);
        // The session counter on GlobalScope's cloud metadata database is raised once per
        // transactional call, before the transaction begins.
        GlobalScope.getInstance().createCloudMetadataDB().incrementSessionCounter();
        db.beginTransaction();
        try {
            V returnValue = modificationOperation.perform(db, albumHelper, photoHelper);
            // Reached only when perform returns without throwing; if it throws, endTransaction
            // rolls back every change the operation made.
            db.setTransactionSuccessful();
            return returnValue;
        } finally {
            db.endTransaction();
            // The helpers are closed before the claim is released, so they are closed while the
            // handle they were built on is still open.
            photoHelper.close();
            albumHelper.close();
            releaseConnection();
        }
    }

    /**
     * Runs when the garbage collector reclaims this object. If an account is signed in and its id
     * differs from this connection's partition id, this partition's database is wiped. With no
     * account, or with the same account, nothing is deleted. Any throwable, including one from
     * deleteDatabase, is logged and not rethrown.
     */
    @Override
    protected void finalize() {
        try {
            // Run only if there is an account that has different partition ID.
            final AmazonAccountManager accountManager = new AmazonAccountManager(context);
            if (accountManager.hasAmazonAccount()) {
                final Account account = accountManager.getAmazonAccount();
                if (!accountManager.getUserData(account, "com.amazon.dcp.sso.property.account.acctId").equals(getPartitionId())) {
                    deleteDatabase();
                }
            }
            super.finalize();
        } catch (Throwable cause) {
            Log.e(TAG, "Failure to finalize MetadataDBConnection", cause);
        }

    }

    /**
     * Drops each table and recreates the empty schema with its initial rows inside one
     * transaction, so a failure part way through rolls the drops back.
     */
    @Override
    public void deleteDatabase() {
        SQLiteDatabase db = getConnection();
        db.beginTransaction();
        try {
            // Remove all tables.
            for (MetadataDBImpl.Table table : MetadataDBImpl.Table.values()) {
                db.execSQL("DROP TABLE IF EXISTS " + table.getName() + ";");
            }
            // onCreate is called directly so that the schema and its seed rows are restored inside
            // the same transaction as the drops.
            openHelper.onCreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            releaseConnection();
        }
        // Runs after the finally block has released the claim, which closes the handle unless
        // another claim still holds it, using the file name the helper was built with.
        context.deleteDatabase(openHelper.getDatabaseName());
    }

    /**
     * Claim the use of a connection and increments {@link #connectionCount}.
     *
     * @return the shared connection that the caller has claimed
     */
    @NonNull
    private synchronized SQLiteDatabase getConnection() {
        // Only a claim made while no handle is held opens the file; later claims reuse that handle
        // until the count returns to zero.
        if (connection == null) {
            connection = openHelper.getWritableDatabase();
        }
        // Example: two overlapping queries raise the count from 0 to 2. The first release leaves 1
        // and keeps the handle open, and the second reaches 0 and closes it.
        connectionCount++;
        return connection;
    }

    /**
     * Release the claimed connection and decrement {@link #connectionCount}.
     */
    @NonNull
    private synchronized void releaseConnection() {
        // Releasing with no outstanding claim changes nothing; the assert is checked only when
        // assertions are enabled.
        if (connectionCount == 0) {
            assert connection == null;
        } else {
            connectionCount--;
            // The handle is closed and cleared together, so the next getConnection opens a fresh
            // one.
            if (connection != null && connectionCount == 0) {
                connection.close();
                connection = null;
            }
        }
    }

    /**
     * Ties SQLiteOpenHelper to the partition's file at schema version 7. When the handle is first
     * opened, this version decides whether onCreate or onUpgrade runs.
     */
    private static final class MetadataSQLiteOpenHelper extends SQLiteOpenHelper {

        private MetadataSQLiteOpenHelper(Context context, String partitionId) {
            // A null cursor factory selects the default cursors. Version 7 is compared with the
            // version stored in the file, and a lower stored version triggers onUpgrade.
            super(context, partitionId + ".metadata.db", null, 7);
        }

        @Override
        public void onCreate(@NonNull SQLiteDatabase db) {
            // Each object id is stored across an _MSB and an _LSB INTEGER column. The unique index
            // that follows on that pair makes an insert fail when the photo id is already stored.
            db.execSQL("CREATE TABLE "
                           + Table.PHOTOS.getName()
                           + " ("
                           + PhotoColumn.OBJECT_ID_MSB.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + PhotoColumn.OBJECT_ID_LSB.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + PhotoColumn.ASSET_HASH.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + PhotoColumn.HEIGHT.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + PhotoColumn.WIDTH.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + PhotoColumn.NAME.getSimpleName()
                           + " TEXT, "
                           + PhotoColumn.CREATED_TIMESTAMP.getSimpleName()
                           + " INTEGER, "
                           + PhotoColumn.IS_STUB.getSimpleName()
                           + " INTEGER);");

            db.execSQL("CREATE UNIQUE INDEX i_photos_uniq_object_id ON "
                           + Table.PHOTOS.getName()
                           + " ("
                           + PhotoColumn.OBJECT_ID_MSB.getSimpleName()
                           + ", "
                           + PhotoColumn.OBJECT_ID_LSB.getSimpleName()
                           + ");");

            // Each album row holds its own id pair, an optional parent id pair and up to five
            // optional cover photo id pairs. Its name is compared without regard to case through
            // COLLATE NOCASE.
            db.execSQL("CREATE TABLE "
                           + Table.ALBUMS.getName()
                           + " ("
                           + AlbumColumn.OBJECT_ID_MSB.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + AlbumColumn.OBJECT_ID_LSB.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + AlbumColumn.PARENT_ID_MSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.PARENT_ID_LSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.ALBUM_COVER_ID1_MSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.ALBUM_COVER_ID1_LSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.ALBUM_COVER_ID2_MSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.ALBUM_COVER_ID2_LSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.ALBUM_COVER_ID3_MSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.ALBUM_COVER_ID3_LSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.ALBUM_COVER_ID4_MSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.ALBUM_COVER_ID4_LSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.ALBUM_COVER_ID5_MSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.ALBUM_COVER_ID5_LSB.getSimpleName()
                           + " INTEGER, "
                           + AlbumColumn.NAME.getSimpleName()
                           + " TEXT NOT NULL COLLATE NOCASE, "
                           + AlbumColumn.MODIFIED_TIMESTAMP.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + AlbumColumn.ALBUMS_REVISION_ID.getSimpleName()
                           + " INTEGER NOT NULL);");

            // Applies the same uniqueness rule as the photos index, this time over the album id
            // pair.
            db.execSQL("CREATE UNIQUE INDEX i_albums_uniq_object_id ON "
                           + Table.ALBUMS.getName()
                           + " ("
                           + AlbumColumn.OBJECT_ID_MSB.getSimpleName()
                           + ", "
                           + AlbumColumn.OBJECT_ID_LSB.getSimpleName()
                           + ");");

            // A non-unique index on the parent id pair, which serves lookups of the albums under a
            // given parent.
            db.execSQL("CREATE INDEX i_albums_parent_id ON "
                           + Table.ALBUMS.getName()
                           + " ("
                           + AlbumColumn.PARENT_ID_MSB.getSimpleName()
                           + ", "
                           + AlbumColumn.PARENT_ID_LSB.getSimpleName()
                           + ");");

            // Links albums to photos by both id pairs, plus the album revision id.
            db.execSQL("CREATE TABLE "
                           + Table.JOIN_ALBUMS_PHOTOS.getName()
                           + " ("
                           + JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_MSB.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_LSB.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getSimpleName()
                           + " INTEGER NOT NULL, "
                           + JoinAlbumPhotoColumns.ALBUM_REVISION_ID.getSimpleName()
                           + " INTEGER NOT NULL);");

            // Indexes are built for both directions, so that looking up the photos of an album and
            // the albums of a photo can each use an index.
            db.execSQL("CREATE INDEX i_albums_photos_album_id ON "
                           + Table.JOIN_ALBUMS_PHOTOS.getName()
                           + " ("
                           + JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_MSB.getSimpleName()
                           + ", "
                           + JoinAlbumPhotoColumns.ALBUMS_OBJECT_ID_LSB.getSimpleName()
                           + ");");

            db.execSQL("CREATE INDEX i_albums_photos_photo_id ON "
                           + Table.JOIN_ALBUMS_PHOTOS.getName()
                           + " ("
                           + JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_MSB.getSimpleName()
                           + ", "
                           + JoinAlbumPhotoColumns.PHOTOS_OBJECT_ID_LSB.getSimpleName()
                           + ");");

            // A single-column table for the albums revision id. The inserts that follow seed the
            // albums table with one row (id parts 0 and 0, name "/", timestamp 0, revision 0) and
            // this table with one row at revision 0.
            db.execSQL("CREATE TABLE "
                           + Table.SYNC_STATUS.getName()
                           + " ("
                           + SyncStatusColumn.ALBUMS_REVISION_ID.getSimpleName()
                           + " INTEGER NOT NULL);");

            // Insert initial data
            // Initial album list: the root album
            db.execSQL("INSERT INTO "
                           + Table.ALBUMS.getName()
                           + "("
                           + AlbumColumn.OBJECT_ID_MSB.getSimpleName()
                           + ", "
                           + AlbumColumn.OBJECT_ID_LSB.getSimpleName()
                           + ", "
                           + AlbumColumn.NAME.getSimpleName()
                           + ", "
                           + AlbumColumn.MODIFIED_TIMESTAMP.getSimpleName()
                           + ", "
                           + AlbumColumn.ALBUMS_REVISION_ID.getSimpleName()
                           + ") VALUES (?, ?, ?, ?, ?);", new Object[] { 0, 0, "/", 0, 0 });
            // Initial sync status
            db.execSQL("INSERT INTO "
                           + Table.SYNC_STATUS.getName()
                           + "("
                           + SyncStatusColumn.ALBUMS_REVISION_ID.getSimpleName()
                           + ") VALUES (?);", new Long[]{ 0L });
        }

        /**
         * No step-by-step migration exists: every table is dropped and onCreate rebuilds the
         * schema, so all rows stored before the upgrade are lost.
         */
        @Override
        public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "Migration from version " + oldVersion + " to version " + newVersion + " does not exist for metadata.db");

            // Unlike deleteDatabase, this runs inside the transaction that SQLiteOpenHelper opens
            // for upgrades, and the file itself stays in place.
            for (MetadataDBImpl.Table table : MetadataDBImpl.Table.values()) {
                String sql = "DROP TABLE IF EXISTS " + table.getName();
                Log.d(TAG, "Executing " + sql);
                db.execSQL(sql);
            }
            //create all tables again
            this.onCreate(db);
        }
    }
}
