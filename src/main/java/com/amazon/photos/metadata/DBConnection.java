package com.amazon.photos.metadata;

import android.database.sqlite.SQLiteDatabase;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A MetadataDB specific database connection interface.
 */
@ParametersAreNonnullByDefault
public interface DBConnection {

    /**
     * Executes a modification query like update/insert/delete or other query that modifies the database.
     * @param modificationQueryOperation the operation to run within a database transaction
     * @param <V> the return type
     * @return the result of the operation
     */
    @CheckForNull
    <V> V executeTransactionally(@NonNull SQLiteModificationOperation<V> modificationQueryOperation);

    /**
     * Executes a query.
     * @param queryOperation the {@link SQLiteQueryOperation}
     * @param <V> the return type
     * @return an object returned from the query
     */
    @CheckForNull
    <V> V query(@NonNull SQLiteQueryOperation<V> queryOperation);

    /**
     * Deletes the database.
     */
    void deleteDatabase();

    /**
     * Returns the partition id.
     * @return the partition id string
     */
    String getPartitionId();

    /**
     * Interface for executing a query. This encapsulates the database details from the caller.
     * @param <V> the return type of the query
     */
    interface SQLiteQueryOperation<V> {
        /**
         * Query operation to execute.
         * @param database the {@link SQLiteDatabase}
         * @return the result of the query
         */
        @CheckForNull
        V query(@NonNull final SQLiteDatabase database);
    }

    /**
     * Interface for executing a transaction.
     * This encapsulates the database details from the caller.
     * @param <V> the return type of the query
     */
    interface SQLiteModificationOperation<V> {
        /**
         * Query operation to execute.
         * @param database the {@link SQLiteDatabase}
         * @param albumSQLHelper the object specific {@link AlbumSQLHelper}
         * @param photoSQLHelper the object specific {@link PhotoSQLHelper}
         * @return the result of the operation
         */
        @CheckForNull
        V perform(
                @NonNull final SQLiteDatabase database,
                @NonNull final AlbumSQLHelper albumSQLHelper,
                @NonNull final PhotoSQLHelper photoSQLHelper
        );
    }
}
