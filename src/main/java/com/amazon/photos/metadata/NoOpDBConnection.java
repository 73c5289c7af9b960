/*
 * Used in place of a real connection when no account is signed in. It is one shared instance whose
 * query and transaction methods never run the given operation and return null. Its deleteDatabase
 * does nothing, and its partition id is an empty string.
 */
package com.amazon.photos.metadata;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class NoOpDBConnection implements DBConnection {

    @NonNull
    private static final NoOpDBConnection instance = new NoOpDBConnection();

    /**
     * Returns an instance of {@link NoOpDBConnection}.
     *
     * @return an instance of {@link NoOpDBConnection}
     */
    @NonNull
    public static NoOpDBConnection getInstance() {
        return instance;
    }

    /**
     * Creates an instance of {@link NoOpDBConnection}.
     */
    private NoOpDBConnection() {
    }

    /**
     * Callers get null here, the same result as an operation that itself returned null.
     */
    @Override
    public @CheckForNull <V> V query(SQLiteQueryOperation<V> queryOperation) {
        // no-op
        return null;
    }

    @Override
    public @CheckForNull <V> V executeTransactionally(@NonNull SQLiteModificationOperation<V> modificationOperation) {
        // no-op
        return null;
    }

    @Override
    public String getPartitionId() {
        return "";
    }

    @Override
    public void deleteDatabase() {
    }
}
