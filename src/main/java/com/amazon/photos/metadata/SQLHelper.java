/*
 * Helpers for binding values to compiled statements; the class has no instances.
 */
package com.amazon.photos.metadata;

import android.database.sqlite.SQLiteStatement;

import com.amazon.photos.model.ObjectID;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Statement helpers shared by the SQL helpers of the metadata database.
 */
final class SQLHelper {

    private SQLHelper() {
    }

    /**
     * Binds an id to two placeholders: its most significant half at index, its least significant
     * half at index + 1.
     *
     * @param nullable whether a null id is bound as two NULLs; otherwise a null id throws
     */
    static void bindObjectId(@NonNull final SQLiteStatement statement, @CheckForNull final ObjectID id, final int index,
            final boolean nullable) {
        // A null id takes the same two slots as a real one, so the numbering of the statement's
        // placeholders stays the same either way.
        if (id == null) {
            if (!nullable) {
                throw new IllegalArgumentException("null id for placeholder " + index);
            }
            statement.bindNull(index);
            statement.bindNull(index + 1);
        } else {
            // Binding is 1-based in SQLiteStatement, so index 3 fills the third and fourth
            // placeholders with the high and low halves.
            statement.bindLong(index, id.getMostSignificantBits());
            statement.bindLong(index + 1, id.getLeastSignificantBits());
        }
    }
}
