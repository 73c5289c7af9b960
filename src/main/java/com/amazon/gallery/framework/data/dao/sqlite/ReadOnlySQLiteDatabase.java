/*
 * Thin wrapper over an Android SQLiteDatabase for queries, raw queries and compiled statements.
 * Its constructor is package-private, so handles come from the connection manager.
 */
package com.amazon.gallery.framework.data.dao.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * A handle on the gallery database that can only read. Its subclass
 * {@link ReadWriteSQLiteDatabase} adds the writes.
 */
public class ReadOnlySQLiteDatabase {

    protected final SQLiteDatabase database;

    ReadOnlySQLiteDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public final Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                              String orderBy) {
        // Passes null for groupBy and having, so grouping needs rawQuery.
        return database.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    public final Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public boolean inTransaction() {
        // Reports whether the connection's current thread has a transaction open on the underlying
        // database.
        return database.inTransaction();
    }

    public ReadOnlySQLiteStatement compileStatement(String sql) throws SQLException {
        // Wraps the compiled statement so values bind through bindAll; the caller must close it.
        return new ReadOnlySQLiteStatement(database.compileStatement(sql));
    }
}
