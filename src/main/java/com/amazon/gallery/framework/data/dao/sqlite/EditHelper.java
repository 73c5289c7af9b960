/*
 * Rewrites and reads the child rows that a table keeps per owner id, building a positional INSERT
 * from the column list on each replace. Callers pass and receive row values without the id:
 * replace adds it in front and read strips it, so both sides see the same shape.
 */
package com.amazon.gallery.framework.data.dao.sqlite;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads the rows that a table keeps for one owner, such as a media item's frames: the
 * first column holds the owner's id and the others the row's values.
 */
public final class EditHelper {

    private final ReadWriteSQLiteDatabase db;
    private final String table;
    /**
     * On insert, columns[0] receives the owner id, while deletes and reads filter on idColumn, so
     * the two are expected to name the same column.
     */
    private final String[] columns;
    private final String idColumn;

    public EditHelper(ReadWriteSQLiteDatabase db, String table, String[] columns, String idColumn) {
        this.db = db;
        this.table = table;
        this.columns = columns;
        this.idColumn = idColumn;
    }

    /**
     * Replaces the owner's rows by the given ones; each row holds the values of the columns after
     * the id column.
     */
    public void replace(long id, List<Object[]> rows) {
        // Deleting first means the call replaces the rows rather than adding to them; an empty
        // list just clears the owner's rows.
        db.delete(table, idColumn + " = ?", new String[] {Long.toString(id)});
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder params = new StringBuilder();
        // Example: columns {media_item_id, local_path, frame_number} give INSERT INTO frame
        // (media_item_id, local_path, frame_number) VALUES (?, ?, ?).
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(columns[i]);
            params.append(i == 0 ? "?" : ", ?");
        }
        ReadWriteSQLiteDatabase.ReadWriteSQLiteStatement insert =
                db.compileStatement(sql.append(") VALUES (").append(params).append(')').toString());
        try {
            for (Object[] row : rows) {
                Object[] values = new Object[columns.length];
                values[0] = id;
                // A row shorter than columns.length - 1 leaves its trailing values null, and they
                // bind as NULL. A longer row does not fit the array and arraycopy throws.
                System.arraycopy(row, 0, values, 1, row.length);
                insert.bindAll(values);
                insert.executeInsert();
            }
        } finally {
            // Closed in finally so the compiled statement is released even when an insert fails
            // part way through.
            insert.close();
        }
    }

    /**
     * The owner's rows, ordered by the given column.
     */
    public List<Object[]> read(long id, String orderBy) {
        List<Object[]> rows = new ArrayList<Object[]>();
        Cursor cursor = db.query(table, columns, idColumn + " = ?", new String[] {Long.toString(id)}, orderBy);
        try {
            while (cursor.moveToNext()) {
                Object[] row = new Object[columns.length - 1];
                for (int i = 1; i < columns.length; i++) {
                    // Every value is read back as a string, whatever the column type, so a number
                    // written by replace comes back as its text.
                    row[i - 1] = cursor.getString(i);
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
