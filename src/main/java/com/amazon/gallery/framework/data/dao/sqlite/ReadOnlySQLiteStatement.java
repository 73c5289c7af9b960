/*
 * Wraps an SQLiteStatement and binds Java values to its parameters by their runtime type.
 */
package com.amazon.gallery.framework.data.dao.sqlite;

import android.database.sqlite.SQLiteStatement;

/**
 * A compiled statement and its bound values.
 */
public class ReadOnlySQLiteStatement {

    protected final SQLiteStatement statement;

    public ReadOnlySQLiteStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    /**
     * Binds the values to the statement's parameters, in order; a null value binds NULL.
     */
    public final void bindAll(Object... values) {
        // Clearing first keeps values from an earlier bind out of parameters that this call leaves
        // unbound.
        statement.clearBindings();
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value == null) {
                // SQLite parameters are numbered from 1, so values[0] binds to parameter 1.
                statement.bindNull(i + 1);
            } else if (value instanceof Number) {
                // Any Number binds as a long through longValue, so a Double keeps only its whole
                // part. Other objects, Booleans included, bind as their toString text.
                statement.bindLong(i + 1, ((Number) value).longValue());
            } else {
                statement.bindString(i + 1, value.toString());
            }
        }
    }

    public final void close() {
        statement.close();
    }
}
