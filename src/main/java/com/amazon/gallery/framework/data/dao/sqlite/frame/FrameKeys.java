/*
 * Lists the three columns of the "frame" table and builds an EditHelper over that table and those
 * columns, also passing media_item_id.
 */
package com.amazon.gallery.framework.data.dao.sqlite.frame;

import com.amazon.gallery.framework.data.dao.sqlite.EditHelper;
import com.amazon.gallery.framework.data.dao.sqlite.ReadWriteSQLiteDatabase;

public final class FrameKeys {

    public static final String[] ALL_COLUMNS = {
        "media_item_id",
        "local_path",
        "frame_number"
    };

    public static EditHelper newEditHelper(ReadWriteSQLiteDatabase db) {
        return new EditHelper(db, "frame", ALL_COLUMNS, "media_item_id");
    }

}
