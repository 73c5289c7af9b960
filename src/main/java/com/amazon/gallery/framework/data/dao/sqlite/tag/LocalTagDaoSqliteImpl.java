/*
 * Keeps tags as rows of the SQLite tag table and answers queries by turning each row into a
 * TagSqliteImpl through query and read. Writes go through write, which finds the row by row id or
 * object id, then updates or inserts it. save and applyChangeList run each batch in one
 * transaction, then count the session and tell the observers. A tag sync should call
 * updateTagSyncRevision before its saves, so new cloud tags get the new revision, and call
 * cleanupOldTags after them. Observers are grouped as all-tag, per-type and per-tag; notify
 * reaches each group in that order, on the caller's thread.
 */
package com.amazon.gallery.framework.data.dao.sqlite.tag;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.data.dao.sqlite.ReadWriteSQLiteDatabase;
import com.amazon.gallery.framework.data.dao.tag.LocalTagDao;
import com.amazon.gallery.framework.data.dao.tag.TagAllTagObserver;
import com.amazon.gallery.framework.data.dao.tag.TagTagObserver;
import com.amazon.gallery.framework.data.dao.tag.TagTagTypeObserver;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The tag store over the tag table. A cloud tag saved with a new timestamp gets a new tag sync
 * version, so its media items are synced again; a cloud tag that a tag sync did not save is
 * removed by cleanupOldTags.
 */
public class LocalTagDaoSqliteImpl implements LocalTagDao {

    /**
     * Case-insensitive ascending by label; every query uses it except getTags(SortOrder).
     */
    private static final SortOrder LABEL_ORDER = new SortOrder("label", SortOrder.Order.NOCASE_ASC);

    private final GalleryDBConnectionManager dbConnectionManager;
    /**
     * Raised after each write batch, whether or not rows changed, so a caller can compare two
     * readings to tell if a write came between them.
     */
    private final AtomicLong sessionCount = new AtomicLong();
    /** The current tag sync revision, 0 until a tag sync starts. */
    private long revision;

    /**
     * Copy-on-write lists let notify iterate while other threads register or unregister; the
     * per-key lists in the maps are made lazily by observers().
     */
    private final List<TagAllTagObserver> allObservers = new CopyOnWriteArrayList<TagAllTagObserver>();
    private final Map<TagType, List<TagTagTypeObserver>> typeObservers =
            new ConcurrentHashMap<TagType, List<TagTagTypeObserver>>();
    private final Map<ObjectID, List<TagTagObserver>> tagObservers =
            new ConcurrentHashMap<ObjectID, List<TagTagObserver>>();

    public LocalTagDaoSqliteImpl(GalleryDBConnectionManager dbConnectionManager) {
        this.dbConnectionManager = dbConnectionManager;
    }

    @Override
    public Tag create(TagType tagType) {
        return new TagSqliteImpl(tagType);
    }

    @Override
    public Tag getTagById(ObjectID id) {
        // Matches both 64-bit halves of the id; the first row in label order wins if several
        // match, and null is returned when none does.
        List<Tag> tags = query("object_id_msb = ? AND object_id_lsb = ?", args(id), LABEL_ORDER);
        return tags.isEmpty() ? null : tags.get(0);
    }

    @Override
    public List<Tag> getTags() {
        return getTags(LABEL_ORDER);
    }

    @Override
    public List<Tag> getTags(SortOrder sortOrder) {
        return query(null, null, sortOrder);
    }

    @Override
    public List<Tag> getTagsByType(TagType tagType) {
        return query("type = ?", new String[] {tagType.name()}, LABEL_ORDER);
    }

    @Override
    public List<Tag> getTagsByProperty(TagType tagType, TagProperty property) {
        // bit gives the property's mask, e.g. ordinal 2 gives "4", so the test is (properties & 4)
        // != 0.
        return query("type = ? AND (properties & ?) != 0", new String[] {tagType.name(), bit(property)}, LABEL_ORDER);
    }

    @Override
    public List<Tag> getTagsByPathPrefix(TagType tagType, String pathPrefix) {
        // Backslash is escaped first so the escapes added after it are not doubled; "a_b" becomes
        // "a\_b/%", which matches "a_b/x" but not "aXb/x" or "a_b2".
        String like = pathPrefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%";
        return query("type = ? AND (local_path = ? OR local_path LIKE ? ESCAPE '\\')",
                new String[] {tagType.name(), pathPrefix, like}, LABEL_ORDER);
    }

    @Override
    public List<Tag> getUnSynchronizedTags(TagType tagType) {
        // A cloud tag is unsynchronized while its tag_sync_version differs from
        // media_items_sync_version; write raises the former whenever a cloud tag's timestamp
        // changes.
        return query("type = ? AND (properties & ?) != 0 AND tag_sync_version != media_items_sync_version",
                new String[] {tagType.name(), bit(TagProperty.CLOUD)}, LABEL_ORDER);
    }

    @Override
    public List<ObjectID> getUnSynchronizedTagIds() {
        List<ObjectID> ids = new ArrayList<ObjectID>();
        for (Tag tag : query("(properties & ?) != 0 AND tag_sync_version != media_items_sync_version",
                new String[] {bit(TagProperty.CLOUD)}, LABEL_ORDER)) {
            ids.add(tag.getObjectId());
        }
        return ids;
    }

    @Override
    public List<Tag> getOldDatabaseTags() {
        // Cloud tags last written when the stored database_version was lower than the current
        // DATABASE_VERSION.
        return query("(properties & ?) != 0 AND database_version < ?",
                new String[] {bit(TagProperty.CLOUD), Integer.toString(GalleryDBConnectionManager.DATABASE_VERSION)},
                LABEL_ORDER);
    }

    @Override
    public void filter(Set<Tag> tags, TagProperty property, boolean keep) {
        for (Iterator<Tag> it = tags.iterator(); it.hasNext();) {
            // Removes in place: keep true leaves only tags that have the property, keep false only
            // those lacking it.
            if (it.next().hasProperty(property) != keep) {
                it.remove();
            }
        }
    }

    @Override
    public long getSessionCount() {
        return sessionCount.get();
    }

    @Override
    public void save(Tag tag, boolean notify) {
        save(Collections.singletonList(tag), notify);
    }

    @Override
    public TagDaoChangeList save(Collection<Tag> tags, boolean notify) {
        // Every tag must be a TagSqliteImpl, as create and the queries return, or the cast in the
        // loop throws.
        TagDaoChangeList changeList = new TagDaoChangeList();
        ReadWriteSQLiteDatabase db = dbConnectionManager.getReadWriteDatabase();
        // If any write throws, the transaction ends without success, so the whole batch rolls back
        // and neither the count nor the observers are touched.
        db.beginTransaction();
        try {
            for (Tag tag : tags) {
                changeList.addContentsOf(tag, write(db, (TagSqliteImpl) tag));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sessionCount.incrementAndGet();
        if (notify) {
            notify(changeList);
        }
        return changeList;
    }

    @Override
    public void update(String column, long value, long id) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Writes a single column by row id, outside any transaction and without notifying
        // observers.
        dbConnectionManager.getReadWriteDatabase().update("tag", values, "_id = ?", new String[] {Long.toString(id)});
        sessionCount.incrementAndGet();
    }

    @Override
    public boolean updateSortDateForTag(Tag tag, List<MediaItem> mediaItems, boolean notify) {
        // Takes the newest creation date; with items dated 100 and 250 and a stored sort date of
        // 100, the tag is saved with 250 and true is returned.
        long newest = 0;
        for (MediaItem mediaItem : mediaItems) {
            newest = Math.max(newest, mediaItem.getDateCreatedMs());
        }
        // An empty list, or dates all 0, leaves newest at 0, so nothing is saved; an unchanged
        // sort date also skips the save.
        if (newest == 0 || (tag.hasSortDate() && tag.getSortDateMs() == newest)) {
            return false;
        }
        tag.setSortDateMs(newest);
        tag.setHasSortDate(true);
        save(tag, notify);
        return true;
    }

    @Override
    public void removeTemporarySyncStates(boolean photos, boolean videos) {
        // "1 = 1" gives the private method a selection it can append " AND ..." to; the list must
        // be mutable because it adds arguments.
        removeTemporarySyncStates("1 = 1", new ArrayList<String>(), photos, videos);
    }

    @Override
    public void removeTemporarySyncStates(Tag tag, boolean photos, boolean videos, boolean notify) {
        // Row 0 means the tag is not stored, so no media items are touched.
        long row = getRowId(tag);
        // The singleton list is copied because the private method appends to it; observers hear of
        // it only when rows changed and notify is set.
        if (row != 0 && removeTemporarySyncStates("_id IN (SELECT media_item_id FROM media_item_tag WHERE tag_id = ?)",
                new ArrayList<String>(Collections.singletonList(Long.toString(row))), photos, videos) && notify) {
            TagDaoChangeList changeList = new TagDaoChangeList();
            changeList.addContentsOf(tag, ChangeList.ChangeType.MODIFIED);
            notify(changeList);
        }
    }

    private boolean removeTemporarySyncStates(String selection, List<String> args, boolean photos, boolean videos) {
        // Both flags false updates nothing; exactly one restricts to that media type; both true
        // applies no type filter.
        if (!photos && !videos) {
            return false;
        }
        if (photos != videos) {
            selection += " AND type = ?";
            args.add((photos ? MediaType.PHOTO : MediaType.VIDEO).name());
        }
        ContentValues values = new ContentValues();
        values.put("sync_state", SyncState.NONE.name());
        // Arguments must follow placeholder order: selection's, then type, then the two states.
        // For tag row 7 and photos only, this gives ["7", "PHOTO", "PENDING_AUTO",
        // "SYNC_ERROR_TRANSIENT_AUTO"].
        args.add(SyncState.PENDING_AUTO.name());
        args.add(SyncState.SYNC_ERROR_TRANSIENT_AUTO.name());
        int updated = dbConnectionManager.getReadWriteDatabase().update("media_item", values,
                selection + " AND sync_state IN (?, ?)", args.toArray(new String[args.size()]));
        sessionCount.incrementAndGet();
        return updated > 0;
    }

    @Override
    public synchronized void updateTagSyncRevision() {
        Cursor cursor = dbConnectionManager.getReadOnlyDatabase().rawQuery("SELECT MAX(revision) FROM tag", null);
        try {
            // The next revision is one past the highest stored; with 4 stored, the tags this sync
            // writes are marked 5. Locking pairs with the reads in cleanupOldTags and write.
            revision = (cursor.moveToFirst() ? cursor.getLong(0) : 0) + 1;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void cleanupOldTags() {
        long current;
        synchronized (this) {
            // The revision is read under the lock once; 0 means no tag sync has started, so
            // nothing is removed.
            current = revision;
        }
        if (current == 0) {
            return;
        }
        TagDaoChangeList changeList = new TagDaoChangeList();
        // Only the types this sync listed: a sync of one type leaves the others' tags.
        for (Tag tag : query("(properties & ?) != 0 AND revision < ? AND type IN (SELECT type FROM tag WHERE revision = ?)",
                new String[] {bit(TagProperty.CLOUD), Long.toString(current), Long.toString(current)}, LABEL_ORDER)) {
            // With current 5, a cloud album at 4 is removed when some album tag carries 5; a tag
            // of another type at 4 stays unless its type also has a tag at 5.
            changeList.addContentsOf(tag, ChangeList.ChangeType.REMOVED);
        }
        // Removals go through applyChangeList, so they share one transaction and observers hear
        // REMOVED.
        applyChangeList(changeList, true);
    }

    @Override
    public void applyChangeList(ChangeList<Tag> changeList, boolean notify) {
        TagDaoChangeList applied = new TagDaoChangeList();
        ReadWriteSQLiteDatabase db = dbConnectionManager.getReadWriteDatabase();
        db.beginTransaction();
        try {
            // Types are handled in enum order; removals delete by object id, and the other tags
            // report what write actually did, so a tag listed as ADDED that is already stored
            // comes back MODIFIED.
            for (ChangeList.ChangeType type : ChangeList.ChangeType.values()) {
                for (Tag tag : changeList.getChangeListForType(type)) {
                    if (type == ChangeList.ChangeType.REMOVED) {
                        delete(db, tag);
                        applied.addContentsOf(tag, type);
                    } else {
                        applied.addContentsOf(tag, write(db, (TagSqliteImpl) tag));
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sessionCount.incrementAndGet();
        if (notify) {
            notify(applied);
        }
    }

    @Override
    public void notify(TagDaoChangeList changeList) {
        for (TagAllTagObserver observer : allObservers) {
            observer.onTagsChanged(changeList);
        }
        for (Map.Entry<TagType, List<TagTagTypeObserver>> entry : typeObservers.entrySet()) {
            // Each type observer gets only the tags of its type, keeping their change types, and
            // is skipped when none match.
            ChangeList<Tag> ofType = new ChangeList<Tag>();
            for (ChangeList.ChangeType type : ChangeList.ChangeType.values()) {
                for (Tag tag : changeList.getChangeListForType(type)) {
                    if (tag.getType() == entry.getKey()) {
                        ofType.addContentsOf(tag, type);
                    }
                }
            }
            if (!ofType.isEmpty()) {
                for (TagTagTypeObserver observer : entry.getValue()) {
                    observer.onTagsChanged(entry.getKey(), ofType);
                }
            }
        }
        for (Tag tag : changeList.getAllChangeLists()) {
            // Per-tag observers are keyed by object id, so a tag without one reaches no per-tag
            // observer.
            List<TagTagObserver> observers = tag.getObjectId() == null ? null : tagObservers.get(tag.getObjectId());
            if (observers != null) {
                for (TagTagObserver observer : observers) {
                    observer.onTagChanged(tag);
                }
            }
        }
    }

    @Override
    public void registerObserver(TagAllTagObserver observer) {
        allObservers.add(observer);
    }

    @Override
    public void registerObserver(TagTagTypeObserver observer, TagType tagType) {
        // observers() creates the list for a new key, so registering for a type or tag seen for
        // the first time needs no setup.
        observers(typeObservers, tagType).add(observer);
    }

    @Override
    public void registerObserver(TagTagObserver observer, Tag tag) {
        observers(tagObservers, tag.getObjectId()).add(observer);
    }

    @Override
    public void unregisterObserver(TagTagTypeObserver observer, TagType tagType) {
        observers(typeObservers, tagType).remove(observer);
    }

    @Override
    public void unregisterObserver(TagTagObserver observer, Tag tag) {
        observers(tagObservers, tag.getObjectId()).remove(observer);
    }

    /**
     * The tags holding a media item, by the item's row id.
     */
    public List<Tag> getTagsOfMediaItem(long mediaItemId) {
        // Goes through the media_item_tag link table, by the media item's row id.
        return query("_id IN (SELECT tag_id FROM media_item_tag WHERE media_item_id = ?)",
                new String[] {Long.toString(mediaItemId)}, LABEL_ORDER);
    }

    /**
     * The row id of a stored tag, or 0.
     */
    public long getRowId(Tag tag) {
        // A TagSqliteImpl that already holds a positive row id needs no query; otherwise the row
        // is found by object id, and 0 comes back when the tag has no object id or is not stored.
        if (tag instanceof TagSqliteImpl && ((TagSqliteImpl) tag).id > 0) {
            return ((TagSqliteImpl) tag).id;
        }
        Tag stored = tag.getObjectId() == null ? null : getTagById(tag.getObjectId());
        return stored == null ? 0 : ((TagSqliteImpl) stored).id;
    }

    static String bit(TagProperty property) {
        // An int mask; read and write use a long shift, which gives the same value for ordinals
        // below 31.
        return Integer.toString(1 << property.ordinal());
    }

    static String[] args(ObjectID id) {
        // The msb comes before the lsb, matching the order of the "object_id_msb = ? AND
        // object_id_lsb = ?" placeholders used throughout.
        return new String[] {Long.toString(id.getMostSignificantBits()), Long.toString(id.getLeastSignificantBits())};
    }

    private static <K, V> List<V> observers(Map<K, List<V>> map, K key) {
        // Locking the map keeps two threads registering under a new key from each creating a list
        // and losing one of them.
        synchronized (map) {
            List<V> list = map.get(key);
            if (list == null) {
                list = new CopyOnWriteArrayList<V>();
                map.put(key, list);
            }
            return list;
        }
    }

    private List<Tag> query(String selection, String[] args, SortOrder sortOrder) {
        List<Tag> tags = new ArrayList<Tag>();
        // Null columns fetches all columns; a null selection, as getTags passes, returns every
        // row.
        Cursor cursor = dbConnectionManager.getReadOnlyDatabase().query("tag", null, selection, args,
                sortOrder.toString());
        try {
            while (cursor.moveToNext()) {
                tags.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return tags;
    }

    private static TagSqliteImpl read(Cursor cursor) {
        // The type column holds the enum name, so valueOf must find it; the id columns are read as
        // two halves.
        TagSqliteImpl tag = new TagSqliteImpl(TagType.valueOf(string(cursor, "type")));
        tag.id = number(cursor, "_id");
        tag.setObjectId(new ObjectID(number(cursor, "object_id_msb"), number(cursor, "object_id_lsb")));
        tag.setLabel(string(cursor, "label"));
        tag.setLocalPath(string(cursor, "local_path"));
        tag.setCoverId(id(cursor, "cover_id"));
        tag.setCustomCoverId(id(cursor, "custom_cover_id"));
        long properties = number(cursor, "properties");
        // Decodes the mask bit by bit; mask 5 yields the properties with ordinals 0 and 2.
        for (TagProperty property : TagProperty.values()) {
            if ((properties & (1L << property.ordinal())) != 0) {
                tag.getProperties().add(property);
            }
        }
        tag.setDateCreatedMs(number(cursor, "date_created"));
        tag.setSortDateMs(number(cursor, "sort_date"));
        tag.setHasSortDate(number(cursor, "has_sort_date") != 0);
        tag.setTimestampMs(number(cursor, "timestamp"));
        tag.setDatabaseVersion((int) number(cursor, "database_version"));
        tag.tagSyncVersion = number(cursor, "tag_sync_version");
        tag.mediaItemsSyncVersion = number(cursor, "media_items_sync_version");
        return tag;
    }

    /**
     * Inserts the tag, or updates the row with its row id or id, and says which it did.
     */
    private ChangeList.ChangeType write(ReadWriteSQLiteDatabase db, TagSqliteImpl tag) {
        boolean cloud = tag.hasProperty(TagProperty.CLOUD);
        ContentValues values = new ContentValues();
        values.put("object_id_msb", tag.getObjectId().getMostSignificantBits());
        values.put("object_id_lsb", tag.getObjectId().getLeastSignificantBits());
        values.put("type", tag.getType().name());
        values.put("label", tag.getLabel());
        values.put("local_path", tag.getLocalPath());
        putId(values, "cover_id", tag.getCoverId());
        putId(values, "custom_cover_id", tag.getCustomCoverId());
        // Encodes properties as one bit per ordinal, the inverse of read; ordinals 0 and 2 give 5.
        long properties = 0;
        for (TagProperty property : tag.getProperties()) {
            properties |= 1L << property.ordinal();
        }
        values.put("properties", properties);
        values.put("date_created", tag.getDateCreatedMs());
        values.put("sort_date", tag.getSortDateMs());
        values.put("has_sort_date", tag.hasSortDate() ? 1 : 0);
        values.put("timestamp", tag.getTimestampMs());
        values.put("database_version", tag.getDatabaseVersion());
        // Only a tag not read from the table, as a tag sync builds each one it lists, is marked
        // with the sync's revision; a stored tag saved again (a new sort date, a cover) keeps its
        // own, so its type does not count as listed.
        if (cloud && tag.id == 0) {
            synchronized (this) {
                values.put("revision", revision);
            }
        }
        // Without a row id, the row is looked up by object id, so a tag made by create whose
        // object id is already stored updates that row instead of adding a second.
        String[] where = tag.id > 0 ? new String[] {Long.toString(tag.id)} : null;
        Cursor cursor = where != null
                ? db.query("tag", new String[] {"_id", "timestamp", "tag_sync_version"}, "_id = ?", where, null)
                : db.query("tag", new String[] {"_id", "timestamp", "tag_sync_version"},
                        "object_id_msb = ? AND object_id_lsb = ?", args(tag.getObjectId()), null);
        try {
            if (cursor.moveToFirst()) {
                // The row id is kept in the tag, so its later saves find the row directly.
                tag.id = cursor.getLong(0);
                // Only a cloud tag whose timestamp differs from the stored one gets a new version,
                // e.g. stored 3 becomes 4; an unchanged timestamp keeps the stored version.
                if (cloud && cursor.getLong(1) != tag.getTimestampMs()) {
                    tag.tagSyncVersion = cursor.getLong(2) + 1;
                    values.put("tag_sync_version", tag.tagSyncVersion);
                }
                db.update("tag", values, "_id = ?", new String[] {Long.toString(tag.id)});
                return ChangeList.ChangeType.MODIFIED;
            }
        } finally {
            cursor.close();
        }
        if (cloud) {
            // A new cloud row starts at version 1; rows of other tags get no tag_sync_version from
            // here.
            tag.tagSyncVersion = 1;
            values.put("tag_sync_version", tag.tagSyncVersion);
        }
        // The new row id is kept in the tag, so saving it again updates this row.
        tag.id = db.insert("tag", values);
        return ChangeList.ChangeType.ADDED;
    }

    private static void delete(ReadWriteSQLiteDatabase db, Tag tag) {
        String[] where = args(tag.getObjectId());
        // Links are deleted first, because their subquery finds the tag's _id through the tag row
        // that the next statement removes.
        db.delete("media_item_tag", "tag_id IN (SELECT _id FROM tag WHERE object_id_msb = ? AND object_id_lsb = ?)",
                where);
        db.delete("tag", "object_id_msb = ? AND object_id_lsb = ?", where);
    }

    private static void putId(ContentValues values, String column, ObjectID id) {
        // A null id becomes two NULL columns; id() reads back null when the msb column is NULL.
        if (id == null) {
            values.putNull(column + "_msb");
            values.putNull(column + "_lsb");
        } else {
            values.put(column + "_msb", id.getMostSignificantBits());
            values.put(column + "_lsb", id.getLeastSignificantBits());
        }
    }

    private static ObjectID id(Cursor cursor, String column) {
        int msb = cursor.getColumnIndexOrThrow(column + "_msb");
        return cursor.isNull(msb) ? null : new ObjectID(cursor.getLong(msb), number(cursor, column + "_lsb"));
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
