/*
 * Adds write access on top of the read-only wrapper, passing transactions, inserts, deletes,
 * updates and raw SQL straight to the wrapped SQLiteDatabase. compileStatement returns a statement
 * wrapper that can also insert, update and delete. Transactions follow the platform order: begin,
 * mark successful, then end.
 */
package com.amazon.gallery.framework.data.dao.sqlite;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class ReadWriteSQLiteDatabase extends ReadOnlySQLiteDatabase {

    /**
     * Package-private, so only code in this package can create a writable wrapper.
     */
    ReadWriteSQLiteDatabase(SQLiteDatabase database) {
        super(database);
    }

    public final void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Unless setTransactionSuccessful was called first, this rolls the transaction back.
     */
    public final void endTransaction() {
        database.endTransaction();
    }

    public final void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public final boolean inTransaction() {
        return database.inTransaction();
    }

    public final long insert(String table, ContentValues values) {
        // With a null column hack, an empty ContentValues cannot be inserted; the platform returns
        // -1 on failure, otherwise the new row ID.
        return database.insert(table, null, values);
    }

    public final int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public final int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public final void execSQL(String sql, Object[] bindArgs) throws SQLException {
        database.execSQL(sql, bindArgs);
    }

    /**
     * Callers get the raw database and can bypass this wrapper.
     */
    public final SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public final ReadWriteSQLiteStatement compileStatement(String sql) throws SQLException {
        return new ReadWriteSQLiteStatement(database.compileStatement(sql));
    }

    public static final class ReadWriteSQLiteStatement extends ReadOnlySQLiteStatement {

        public ReadWriteSQLiteStatement(SQLiteStatement statement) {
            super(statement);
        }

        /**
         * Returns the new row ID, or -1 on failure.
         */
        public final long executeInsert() {
            return statement.executeInsert();
        }

        public final int executeUpdateDelete() {
            return statement.executeUpdateDelete();
        }
    }
}
