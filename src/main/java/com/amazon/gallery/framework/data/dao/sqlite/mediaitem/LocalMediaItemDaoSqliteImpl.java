/*
 * Stores media items as rows of media_item and rebuilds them from query cursors, with tag
 * membership, metadata and lenticular frames kept in child tables. Each public write opens one
 * read-write transaction, runs write() per item (findRow, a merge when the id is already on
 * another row, then column, tag, metadata and frame writes), commits, bumps sessionCount and then
 * hands the gathered MediaItemDaoChangeList to notifyObservers. Reads build a selection, let an
 * optional MediaFilter extend it and map each row through read(); tags, metadata and frames are
 * loaded on their own by the package-visible loaders. writeTags records each cloud membership in
 * savedMemberships, and cleanupTagMembership later takes that record to drop memberships that no
 * cloud save refreshed. The observer maps and savedMemberships are shared across calls, and
 * notification always follows the end of the transaction.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.filter.MediaFilter;
import com.amazon.gallery.framework.data.dao.mediaitem.AllMediaItemsObserver;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaPropertyObserver;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaTagObserver;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaTagPropertyObserver;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaTagTypeObserver;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaTypeObserver;
import com.amazon.gallery.framework.data.dao.sqlite.EditHelper;
import com.amazon.gallery.framework.data.dao.sqlite.GalleryDBConnectionManager;
import com.amazon.gallery.framework.data.dao.sqlite.ReadOnlySQLiteDatabase;
import com.amazon.gallery.framework.data.dao.sqlite.ReadWriteSQLiteDatabase;
import com.amazon.gallery.framework.data.dao.sqlite.frame.FrameKeys;
import com.amazon.gallery.framework.data.dao.sqlite.tag.LocalTagDaoSqliteImpl;
import com.amazon.gallery.framework.data.model.MediaItemCollectionBeanImpl;
import com.amazon.gallery.framework.data.model.TimelineQueryImpl;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.media.MediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.media.Video;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The media item store over the media_item table, with tag membership in media_item_tag, metadata
 * in media_item_metadata and lenticular frames in frame.
 *
 * A cloud item has a cloud id, whose most significant half is not 0. A device item has the
 * LOCAL property and its media store id; until it has a cloud copy its id is (0, media store id).
 * Cloud fields are what the cloud lists of an item, including its membership of cloud tags;
 * local fields are what the media store tells, including its membership of device folders.
 */
public class LocalMediaItemDaoSqliteImpl implements MediaItemDao {

    /**
     * Bit flags for the fields argument of save, write, findRow and writeTags; ALL_FIELDS is 1 | 2
     * = 3, so a test such as (fields & CLOUD_FIELDS) != 0 holds for both CLOUD_FIELDS and
     * ALL_FIELDS.
     */
    static final int CLOUD_FIELDS = 1;
    static final int LOCAL_FIELDS = 2;
    static final int ALL_FIELDS = CLOUD_FIELDS | LOCAL_FIELDS;

    /**
     * Used whenever a caller gives no order, and for every internal lookup that reads rows back.
     */
    private static final SortOrder DEFAULT_ORDER = MediaItemSortType.DATE_TAKEN_DESC.getSortOrder();
    /**
     * Mask over the properties column, which stores one bit per CommonMediaProperty ordinal; cloud
     * saves keep these bits of the row, local saves keep all others, and deleteLocalFields clears
     * them.
     */
    private static final long LOCAL_PROPERTIES = bit(CommonMediaProperty.LOCAL) | bit(CommonMediaProperty.CAMERA)
            | bit(CommonMediaProperty.BLOB);
    /**
     * Selection fragments pasted into SQL; the LOCAL bit value is computed once, when the class
     * loads.
     */
    private static final String CLOUD = "object_id_msb != 0";
    private static final String LOCAL = "(properties & " + bit(CommonMediaProperty.LOCAL) + ") != 0";

    /**
     * Reads outside a transaction use its read-only connection through db(); every write and every
     * read inside a write uses the read-write one.
     */
    private final GalleryDBConnectionManager dbConnectionManager;
    /**
     * Maps a tag to its row id (0 when it has none) and lists the tags of an item row.
     */
    private final LocalTagDaoSqliteImpl tagDao;
    /**
     * Incremented after every committed write call, even one that changed nothing, so a changed
     * value means at least one write finished since it was last read.
     */
    private final AtomicLong sessionCount = new AtomicLong();
    /** Per tag row, the item rows that cloud saves put in it since its last membership clean up. */
    private final Map<Long, Set<Long>> savedMemberships = new HashMap<Long, Set<Long>>();

    /**
     * Each observer is kept once, however often it registers: the view manager registers its
     * observer with each query of its view and unregisters it once, when the view changes.
     */
    private final CopyOnWriteArrayList<AllMediaItemsObserver> allObservers = new CopyOnWriteArrayList<AllMediaItemsObserver>();
    /**
     * Each list is a CopyOnWriteArrayList made by observers(), so notifyObservers can iterate
     * while observers register or unregister; empty lists are never removed from the map.
     */
    private final Map<MediaProperty, List<MediaPropertyObserver>> propertyObservers =
            new ConcurrentHashMap<MediaProperty, List<MediaPropertyObserver>>();
    private final Map<MediaType, List<MediaTypeObserver>> typeObservers =
            new ConcurrentHashMap<MediaType, List<MediaTypeObserver>>();
    /**
     * Keyed by the tag's ObjectID rather than the Tag, so registering and unregistering with two
     * Tag objects of the same id reach the same list.
     */
    private final Map<ObjectID, List<MediaTagObserver>> tagObservers =
            new ConcurrentHashMap<ObjectID, List<MediaTagObserver>>();
    private final Map<TagType, List<MediaTagTypeObserver>> tagTypeObservers =
            new ConcurrentHashMap<TagType, List<MediaTagTypeObserver>>();
    private final Map<TagProperty, List<MediaTagPropertyObserver>> tagPropertyObservers =
            new ConcurrentHashMap<TagProperty, List<MediaTagPropertyObserver>>();

    public LocalMediaItemDaoSqliteImpl(GalleryDBConnectionManager dbConnectionManager, LocalTagDaoSqliteImpl tagDao) {
        this.dbConnectionManager = dbConnectionManager;
        this.tagDao = tagDao;
    }

    /**
     * The item is in sync: this is how the items the cloud lists are made.
     */
    @Override
    public MediaItem create(MediaType mediaType, GroupType groupType) {
        // Nothing is written here; the item gets a row only when a later save finds none and
        // inserts it.
        MediaItemSqliteImpl item = newItem(mediaType, groupType);
        item.setGroupType(groupType);
        item.setSyncState(SyncState.SYNCED);
        return item;
    }

    @Override
    public MediaItem getItemById(ObjectID id) {
        // A device-only id is (0, media store id); if no row holds that pair, for example because
        // the row already has its cloud id, the media store id is tried against local_id. For id
        // (0, 42) with no such pair, the row with local_id 42 is returned.
        List<MediaItem> items = query("object_id_msb = ? AND object_id_lsb = ?", args(id), DEFAULT_ORDER);
        if (items.isEmpty() && id.getMostSignificantBits() == 0) {
            items = query("local_id = ?", new String[] {Long.toString(id.getLeastSignificantBits())}, DEFAULT_ORDER);
        }
        // With several matches the first in DEFAULT_ORDER wins; null when there is none.
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public MediaItemCollection getAllItems() {
        return getAllItems(null, DEFAULT_ORDER);
    }

    @Override
    public MediaItemCollection getAllItems(SortOrder sortOrder) {
        return getAllItems(null, sortOrder);
    }

    @Override
    public MediaItemCollection getAllItems(MediaFilter mediaFilter, SortOrder sortOrder) {
        // "1 = 1" is a selection that matches every row, so a filter can append its own
        // conditions; the argument list is a fresh mutable one because the filter receives it.
        return collection("1 = 1", new ArrayList<String>(), mediaFilter, sortOrder);
    }

    @Override
    public MediaItemCollection getItemsByTag(Tag tag) {
        return getItemsByTag(tag, null, DEFAULT_ORDER);
    }

    @Override
    public MediaItemCollection getItemsByTag(Tag tag, MediaFilter mediaFilter) {
        return getItemsByTag(tag, mediaFilter, DEFAULT_ORDER);
    }

    @Override
    public MediaItemCollection getItemsByTag(Tag tag, SortOrder sortOrder) {
        return getItemsByTag(tag, null, sortOrder);
    }

    @Override
    public MediaItemCollection getItemsByTag(Tag tag, MediaFilter mediaFilter, SortOrder sortOrder) {
        // A null tag gives the shared empty collection without touching the database.
        if (tag == null) {
            return EmptyMediaItemCollection.getInstance();
        }
        return collection(inTag(), new ArrayList<String>(list(args(tag.getObjectId()))), mediaFilter, sortOrder);
    }

    @Override
    public MediaItemCollection getItemsByProperty(MediaProperty property, SortOrder sortOrder) {
        return getItemsByProperty(property, null, sortOrder);
    }

    @Override
    public MediaItemCollection getItemsByProperty(MediaProperty property, MediaFilter mediaFilter,
                                                  SortOrder sortOrder) {
        // The mask travels as a bound text argument; SQLite casts operands of & to integers, so
        // the test matches rows with that property bit set.
        return collection("(properties & ?) != 0", list(Long.toString(bit(property))), mediaFilter, sortOrder);
    }

    @Override
    public MediaItemCollection getItemsByMediaType(MediaType mediaType, SortOrder sortOrder) {
        return getItemsByMediaType(mediaType, null, sortOrder);
    }

    @Override
    public MediaItemCollection getItemsByMediaType(MediaType mediaType, MediaFilter mediaFilter, SortOrder sortOrder) {
        // Media types, group types and sync states are stored as their enum names.
        return collection("type = ?", list(mediaType.name()), mediaFilter, sortOrder);
    }

    @Override
    public MediaItemCollection getItemsBySyncState(SyncState syncState) {
        return collection("sync_state = ?", list(syncState.name()), null, DEFAULT_ORDER);
    }

    @Override
    public MediaItemCollection getItemsByLocalPath(String localPath) {
        // An exact match; rows whose local_path is NULL never match.
        return collection("local_path = ?", list(localPath), null, DEFAULT_ORDER);
    }

    @Override
    public List<MediaItem> getItemsByMetadata(String key, List<String> values) {
        // The key is the first argument and the values follow, matching the order of the
        // placeholders; for values [a, b] the list becomes "?, ?" and the arguments [key, a, b].
        List<String> args = list(key);
        StringBuilder in = new StringBuilder();
        for (String value : values) {
            in.append(in.length() == 0 ? "?" : ", ?");
            args.add(value);
        }
        // An empty value list returns a new empty list without querying.
        if (values.isEmpty()) {
            return new ArrayList<MediaItem>();
        }
        return query("_id IN (SELECT media_item_id FROM media_item_metadata WHERE key = ? AND value IN (" + in + "))",
                args.toArray(new String[args.size()]), DEFAULT_ORDER);
    }

    @Override
    public MediaItemCollection getUnuploadedItemsByTag(Tag tag) {
        // Members of the tag that carry the LOCAL bit and still have no cloud id, i.e. device
        // items whose id is (0, media store id).
        return collection(inTag() + " AND " + LOCAL + " AND object_id_msb = 0",
                list(args(tag.getObjectId())), null, DEFAULT_ORDER);
    }

    @Override
    public Map<MediaType, Integer> getCloudCountByType() {
        // Every type starts at 0 so types without cloud rows are still in the map; a stored type
        // name that matches no MediaType makes valueOf throw.
        Map<MediaType, Integer> counts = new EnumMap<MediaType, Integer>(MediaType.class);
        for (MediaType type : MediaType.values()) {
            counts.put(type, 0);
        }
        Cursor cursor = db().rawQuery("SELECT type, COUNT(*) FROM media_item WHERE " + CLOUD + " GROUP BY type", null);
        try {
            while (cursor.moveToNext()) {
                counts.put(MediaType.valueOf(cursor.getString(0)), cursor.getInt(1));
            }
        } finally {
            cursor.close();
        }
        return counts;
    }

    @Override
    public long getSessionCount() {
        return sessionCount.get();
    }

    @Override
    public void saveCloudFields(MediaItem mediaItem, boolean notify) {
        save(Collections.singletonList(mediaItem), CLOUD_FIELDS, false, notify);
    }

    @Override
    public void saveCloudFields(List<MediaItem> mediaItems, boolean notify) {
        save(mediaItems, CLOUD_FIELDS, false, notify);
    }

    @Override
    public void saveCloudFieldsForColdBoot(Tag tag, List<MediaItem> mediaItems) {
        // Adds the tag to each item's own tag set, then saves with addTagsOnly so writeTags
        // inserts memberships without deleting any the items already have; observers are always
        // notified.
        for (MediaItem mediaItem : mediaItems) {
            mediaItem.getTags().add(tag);
        }
        save(mediaItems, CLOUD_FIELDS, true, true);
    }

    @Override
    public void saveLocalFields(MediaItem mediaItem) {
        // Local saves always notify.
        save(Collections.singletonList(mediaItem), LOCAL_FIELDS, false, true);
    }

    @Override
    public void saveMergedFields(MediaItem mediaItem, boolean notify) {
        // Writes both column groups and, if the item's tags are loaded, replaces all its tag
        // memberships, device folders included.
        save(Collections.singletonList(mediaItem), ALL_FIELDS, false, notify);
    }

    @Override
    public void saveMergedFields(Collection<MediaItem> mediaItems, boolean notify) {
        save(mediaItems, ALL_FIELDS, false, notify);
    }

    @Override
    public void mergeDuplicateItems(MediaItem localItem, MediaItem cloudItem) {
        // The local item is looked up by row id, object id or media store id, the cloud item only
        // by row id or object id.
        MediaItemDaoChangeList changes = new MediaItemDaoChangeList();
        ReadWriteSQLiteDatabase db = dbConnectionManager.getReadWriteDatabase();
        db.beginTransaction();
        try {
            long localRow = findRow(db, (MediaItemSqliteImpl) localItem, LOCAL_FIELDS);
            long cloudRow = findRow(db, (MediaItemSqliteImpl) cloudItem, CLOUD_FIELDS);
            // Nothing to merge when either row is missing or both resolve to one row; the early
            // return still commits the empty transaction but skips the session count and
            // notification below.
            if (localRow == 0 || cloudRow == 0 || localRow == cloudRow) {
                db.setTransactionSuccessful();
                return;
            }
            // Read before mergeRows deletes the local row, so the REMOVED change reports the tags
            // the local row was in.
            Set<Tag> localTags = new HashSet<Tag>(tagDao.getTagsOfMediaItem(localRow));
            mergeRows(db, localRow, cloudRow);
            // Read back through the same transaction so the merged columns are visible; get(0)
            // cannot fail because mergeRows deletes only the local row, which differs from the
            // cloud row.
            MediaItem merged = query(db, "_id = ?", new String[] {Long.toString(cloudRow)}, DEFAULT_ORDER).get(0);
            changes.add(localItem, ChangeList.ChangeType.REMOVED, localTags);
            changes.add(merged, ChangeList.ChangeType.MODIFIED, merged.getTags());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers hear of the merge only after the transaction has ended.
        sessionCount.incrementAndGet();
        notifyObservers(changes);
    }

    @Override
    public void deleteLocalFields(MediaItem mediaItem, boolean notify) {
        // The item must be this store's own implementation, or the cast throws ClassCastException.
        MediaItemSqliteImpl item = (MediaItemSqliteImpl) mediaItem;
        MediaItemDaoChangeList changes = new MediaItemDaoChangeList();
        ReadWriteSQLiteDatabase db = dbConnectionManager.getReadWriteDatabase();
        db.beginTransaction();
        try {
            long row = findRow(db, item, LOCAL_FIELDS);
            if (row != 0) {
                // Taken before any delete so the notification reaches the device folders the item
                // is leaving.
                Set<Tag> tags = new HashSet<Tag>(tagDao.getTagsOfMediaItem(row));
                String[] where = {Long.toString(row)};
                // Frames go in both branches below.
                db.delete("frame", "media_item_id = ?", where);
                // The row survives when the item carries a cloud id or the stored row has one,
                // even if the in-memory id is still (0, media store id); only the device columns,
                // the LOCAL, CAMERA and BLOB bits and device folder memberships are removed, and
                // cloud tags stay.
                if (item.getObjectId().getMostSignificantBits() != 0
                        || !query(db, "_id = ? AND " + CLOUD, where, DEFAULT_ORDER).isEmpty()) {
                    db.execSQL("UPDATE media_item SET local_id = NULL, local_path = NULL, properties = properties & ?"
                            + " WHERE _id = ?", new Object[] {~LOCAL_PROPERTIES, row});
                    db.delete("media_item_tag", "media_item_id = ? AND tag_id IN (SELECT _id FROM tag WHERE type = ?)",
                            new String[] {where[0], TagType.LOCAL_FOLDER.name()});
                    // The in-memory item is brought in line with the updated row: no media store
                    // id or path, no local property bits, and its tag state dropped through
                    // forgetTags.
                    item.localId = 0;
                    item.setLocalPath(null);
                    for (CommonMediaProperty property : CommonMediaProperty.values()) {
                        if ((bit(property) & LOCAL_PROPERTIES) != 0) {
                            item.getProperties().remove(property);
                        }
                    }
                    item.forgetTags();
                    changes.add(item, ChangeList.ChangeType.MODIFIED, tags);
                } else {
                    // A device-only row is deleted with its tags and metadata; clearing id stops
                    // findRow from trying the deleted row id on a later save.
                    deleteRow(db, row);
                    item.id = 0;
                    changes.add(item, ChangeList.ChangeType.REMOVED, tags);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Counted even when no row was found and nothing changed.
        sessionCount.incrementAndGet();
        if (notify) {
            notifyObservers(changes);
        }
    }

    @Override
    public void cleanUpOrphanedMediaItems() {
        ChangeList<MediaItem> orphans = new ChangeList<MediaItem>();
        // Cloud rows without the LOCAL bit that belong to no tag at all; they go through
        // applyChangeList as REMOVED, which deletes each row and notifies in one transaction,
        // while this query itself runs before that transaction opens.
        for (MediaItem item : query(CLOUD + " AND NOT " + LOCAL
                + " AND _id NOT IN (SELECT media_item_id FROM media_item_tag)", null, DEFAULT_ORDER)) {
            orphans.addContentsOf(item, ChangeList.ChangeType.REMOVED);
        }
        // When there are no orphans nothing runs, not even the session count.
        if (!orphans.isEmpty()) {
            applyChangeList(orphans);
        }
    }

    @Override
    public void cleanupTagMembership(Tag tag) {
        long tagRow = tagDao.getRowId(tag);
        // A tag without a row has no memberships and no saved record; returning here also skips
        // the session count.
        if (tagRow == 0) {
            return;
        }
        Set<Long> saved;
        // Taking the record removes it, so the next clean up only counts saves made after this
        // one.
        synchronized (savedMemberships) {
            saved = savedMemberships.remove(tagRow);
        }
        MediaItemDaoChangeList changes = new MediaItemDaoChangeList();
        ReadWriteSQLiteDatabase db = dbConnectionManager.getReadWriteDatabase();
        db.beginTransaction();
        try {
            String selection = "_id IN (SELECT media_item_id FROM media_item_tag WHERE tag_id = ?)";
            for (MediaItem item : query(db, selection, new String[] {Long.toString(tagRow)}, DEFAULT_ORDER)) {
                long row = ((MediaItemSqliteImpl) item).id;
                // Members the cloud saves did not write since the last clean up lose their
                // membership; with no record at all every member is dropped. Example: tag row 7
                // holds rows 10, 11 and 12 and saves wrote 10 and 12, so saved is {10, 12} and
                // only row 11 leaves the tag, reported MODIFIED with this tag. Items are never
                // deleted here.
                if (saved == null || !saved.contains(row)) {
                    db.delete("media_item_tag", "media_item_id = ? AND tag_id = ?",
                            new String[] {Long.toString(row), Long.toString(tagRow)});
                    changes.add(item, ChangeList.ChangeType.MODIFIED, Collections.singleton(tag));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sessionCount.incrementAndGet();
        notifyObservers(changes);
    }

    @Override
    public void applyChangeList(ChangeList<MediaItem> changeList) {
        MediaItemDaoChangeList changes = new MediaItemDaoChangeList();
        ReadWriteSQLiteDatabase db = dbConnectionManager.getReadWriteDatabase();
        db.beginTransaction();
        try {
            // Change types run in the order ChangeType declares them, all inside one transaction.
            for (ChangeList.ChangeType type : ChangeList.ChangeType.values()) {
                for (MediaItem mediaItem : changeList.getChangeListForType(type)) {
                    MediaItemSqliteImpl item = (MediaItemSqliteImpl) mediaItem;
                    if (type != ChangeList.ChangeType.REMOVED) {
                        // Added and modified items both take the cloud-field write, which inserts
                        // when no row is found.
                        write(db, item, CLOUD_FIELDS, false, changes);
                    } else {
                        // A removed item is looked up only by row id or object id; when none is
                        // found it is skipped and left out of the notification.
                        long row = findRow(db, item, CLOUD_FIELDS);
                        if (row != 0) {
                            // Tags are read before deleteRow so observers of those tags hear of
                            // the removal.
                            changes.add(item, type, new HashSet<Tag>(tagDao.getTagsOfMediaItem(row)));
                            deleteRow(db, row);
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sessionCount.incrementAndGet();
        notifyObservers(changes);
    }

    @Override
    public void registerAllItemsObserver(AllMediaItemsObserver observer) {
        // addIfAbsent keeps a single entry however often the same observer registers.
        allObservers.addIfAbsent(observer);
    }

    @Override
    public void registerObserverByProperty(MediaPropertyObserver observer, MediaProperty property) {
        // The keyed lists are created on first use by observers().
        observers(propertyObservers, property).addIfAbsent(observer);
    }

    @Override
    public void registerObserverByMediaType(MediaTypeObserver observer, MediaType mediaType) {
        observers(typeObservers, mediaType).addIfAbsent(observer);
    }

    @Override
    public void registerObserverByTag(MediaTagObserver observer, Tag tag) {
        observers(tagObservers, tag.getObjectId()).addIfAbsent(observer);
    }

    @Override
    public void registerObserverByTagType(MediaTagTypeObserver observer, TagType tagType) {
        observers(tagTypeObservers, tagType).addIfAbsent(observer);
    }

    @Override
    public void registerObserverByTagProperty(MediaTagPropertyObserver observer, TagProperty property) {
        observers(tagPropertyObservers, property).addIfAbsent(observer);
    }

    @Override
    public void unregisterObserver(AllMediaItemsObserver observer) {
        allObservers.remove(observer);
    }

    @Override
    public void unregisterObserver(MediaPropertyObserver observer, MediaProperty property) {
        // Going through observers() means unregistering under a key that never had observers
        // leaves an empty list in the map.
        observers(propertyObservers, property).remove(observer);
    }

    @Override
    public void unregisterObserver(MediaTypeObserver observer, MediaType mediaType) {
        observers(typeObservers, mediaType).remove(observer);
    }

    @Override
    public void unregisterObserver(MediaTagObserver observer, Tag tag) {
        observers(tagObservers, tag.getObjectId()).remove(observer);
    }

    @Override
    public void unregisterObserver(MediaTagTypeObserver observer, TagType tagType) {
        observers(tagTypeObservers, tagType).remove(observer);
    }

    @Override
    public void unregisterObserver(MediaTagPropertyObserver observer, TagProperty property) {
        observers(tagPropertyObservers, property).remove(observer);
    }

    /**
     * Looks up by row id or object id only; an item with no row gets an empty set.
     */
    Set<Tag> loadTags(MediaItemSqliteImpl item) {
        long row = findRow(db(), item, CLOUD_FIELDS);
        return row == 0 ? new HashSet<Tag>() : new HashSet<Tag>(tagDao.getTagsOfMediaItem(row));
    }

    /**
     * A later duplicate key from the cursor overwrites an earlier one in the map.
     */
    Map<String, String> loadMetadata(MediaItemSqliteImpl item) {
        Map<String, String> metadata = new HashMap<String, String>();
        long row = findRow(db(), item, CLOUD_FIELDS);
        // There is no early return when findRow gives 0; the query then runs with 0 as the row id.
        Cursor cursor = db().query("media_item_metadata", new String[] {"key", "value"}, "media_item_id = ?",
                new String[] {Long.toString(row)}, null);
        try {
            while (cursor.moveToNext()) {
                metadata.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return metadata;
    }

    List<String> loadFrames(LenticularSqliteImpl item) {
        List<String> frames = new ArrayList<String>();
        long row = findRow(db(), item, CLOUD_FIELDS);
        // Read through the frame edit helper on the read-write connection; the first value of each
        // returned entry is taken as a frame string, in the order read returns them.
        for (Object[] frame : FrameKeys.newEditHelper(dbConnectionManager.getReadWriteDatabase()).read(row,
                "frame_number")) {
            frames.add((String) frame[0]);
        }
        return frames;
    }

    private ReadOnlySQLiteDatabase db() {
        // Used only for reads outside a write transaction; reads inside one go through the
        // read-write database passed in.
        return dbConnectionManager.getReadOnlyDatabase();
    }

    private MediaItemSqliteImpl newItem(MediaType mediaType, GroupType groupType) {
        // VIDEO wins over any group type; only non-video LENTICULAR items get the lenticular
        // class, and everything else is a photo.
        if (mediaType == MediaType.VIDEO) {
            return new VideoSqliteImpl(this);
        }
        return groupType == GroupType.LENTICULAR ? new LenticularSqliteImpl(this) : new PhotoSqliteImpl(this);
    }

    /**
     * All items share one transaction: if any write throws, setTransactionSuccessful is skipped,
     * endTransaction rolls the batch back, and the exception leaves before the session count and
     * notification.
     */
    private void save(Collection<MediaItem> mediaItems, int fields, boolean addTagsOnly, boolean notify) {
        MediaItemDaoChangeList changes = new MediaItemDaoChangeList();
        ReadWriteSQLiteDatabase db = dbConnectionManager.getReadWriteDatabase();
        db.beginTransaction();
        try {
            for (MediaItem mediaItem : mediaItems) {
                write(db, (MediaItemSqliteImpl) mediaItem, fields, addTagsOnly, changes);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        sessionCount.incrementAndGet();
        if (notify) {
            notifyObservers(changes);
        }
    }

    /**
     * The row of an item: its own, the one with its id, or for local fields the one with its
     * media store id. 0 if none.
     */
    private static long findRow(ReadOnlySQLiteDatabase db, MediaItemSqliteImpl item, int fields) {
        ObjectID id = item.getObjectId();
        // Tried in order and the first hit wins: the item's own row id if it has one, then its
        // object id, then, only for local fields, its media store id. Example: id 0, object id (0,
        // 42), LOCAL_FIELDS tries the pair (0, 42) and then local_id 42; CLOUD_FIELDS stops after
        // the pair.
        String[][] lookups = {
            item.id > 0 ? new String[] {"_id = ?", Long.toString(item.id)} : null,
            id != null ? new String[] {"object_id_msb = ? AND object_id_lsb = ?", Long.toString(id.getMostSignificantBits()),
                Long.toString(id.getLeastSignificantBits())} : null,
            (fields & LOCAL_FIELDS) != 0 && localId(item) != 0
                ? new String[] {"local_id = ?", Long.toString(localId(item))} : null
        };
        for (String[] lookup : lookups) {
            if (lookup != null) {
                Cursor cursor = db.query("media_item", new String[] {"_id"}, lookup[0],
                        Arrays.copyOfRange(lookup, 1, lookup.length), null);
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return 0;
    }

    /**
     * The media store id of a device item: the one it was read with, else the one its local id
     * holds.
     */
    private static long localId(MediaItemSqliteImpl item) {
        // A media store id already set on the item wins; otherwise a device-only id (0, n) gives
        // n, and a cloud id or null id gives 0.
        if (item.localId != 0) {
            return item.localId;
        }
        ObjectID id = item.getObjectId();
        return id != null && id.getMostSignificantBits() == 0 ? id.getLeastSignificantBits() : 0;
    }

    private void write(ReadWriteSQLiteDatabase db, MediaItemSqliteImpl item, int fields, boolean addTagsOnly,
                       MediaItemDaoChangeList changes) {
        // No row found means insert; for an existing row its current tags start the affected set,
        // so tags the item leaves still get notified.
        long row = findRow(db, item, fields);
        boolean insert = row == 0;
        Set<Tag> affected = new HashSet<Tag>(insert ? Collections.<Tag>emptyList() : tagDao.getTagsOfMediaItem(row));
        // A sync that lists an upload's folder before the upload has saved the id it was given
        // stores the item a second time under that id. The item's row merges into that copy.
        long copy = !insert && (fields & CLOUD_FIELDS) != 0 ? otherRowWithId(db, item.getObjectId(), row) : 0;
        // The merge copies the device columns of the found row onto the copy and deletes the found
        // row, so every later step writes to the copy.
        if (copy != 0) {
            affected.addAll(tagDao.getTagsOfMediaItem(copy));
            mergeRows(db, row, copy);
            row = copy;
        }
        ContentValues values = new ContentValues();
        // Cloud columns are written on insert or any save with cloud fields; width, height and the
        // creation and added dates sit in both groups, so an ALL_FIELDS save puts the same value
        // twice.
        if (insert || (fields & CLOUD_FIELDS) != 0) {
            values.put("object_id_msb", item.getObjectId().getMostSignificantBits());
            values.put("object_id_lsb", item.getObjectId().getLeastSignificantBits());
            values.put("type", item.getType().name());
            values.put("group_type", item.getGroupType().name());
            values.put("name", item.getName());
            values.put("mime_type", item.getMIMEType());
            values.put("width", item.getWidth());
            values.put("height", item.getHeight());
            values.put("duration", item instanceof Video ? ((Video) item).getDuration() : 0);
            values.put("asset_hash", item.getAssetHash());
            values.put("date_created", item.getDateCreatedMs());
            values.put("date_created_utc", item.getDateCreatedUTCMs());
            values.put("date_added", item.getDateAddedMs());
            values.put("timestamp", item.getTimestampMs());
            values.put("sync_state", item.getSyncState().name());
        }
        if (insert || (fields & LOCAL_FIELDS) != 0) {
            // local_id is only written when known, so an unknown media store id never overwrites a
            // stored one.
            if (localId(item) != 0) {
                values.put("local_id", localId(item));
            }
            // Put even when null, which clears a stored path.
            values.put("local_path", item.getLocalPath());
            values.put("orientation", item.getOrientation());
            values.put("width", item.getWidth());
            values.put("height", item.getHeight());
            values.put("date_created", item.getDateCreatedMs());
            values.put("date_created_utc", item.getDateCreatedUTCMs());
            values.put("date_added", item.getDateAddedMs());
            values.put("date_modified", item.getDateModifiedMs());
        }
        // The item's properties as a bit set, one bit per CommonMediaProperty ordinal.
        long properties = 0;
        for (MediaProperty property : item.getProperties()) {
            properties |= bit(property);
        }
        // Bits of the stored value that the save must keep: the local ones for cloud saves, all
        // others for local saves, none for ALL_FIELDS. Example: stored LOCAL | B with B any other
        // bit, cloud save of an item with only C gives LOCAL | C, the result of (stored & kept) |
        // (C & ~kept).
        long kept = fields == CLOUD_FIELDS ? LOCAL_PROPERTIES : fields == LOCAL_FIELDS ? ~LOCAL_PROPERTIES : 0;
        String[] where = {Long.toString(row)};
        // A new row takes the item's full property set, whatever the fields.
        if (insert) {
            values.put("properties", properties);
            row = db.insert("media_item", values);
            where[0] = Long.toString(row);
        } else {
            // Properties are set in SQL after the column update so the kept bits come from the
            // stored value.
            db.update("media_item", values, "_id = ?", where);
            db.execSQL("UPDATE media_item SET properties = (properties & ?) | ? WHERE _id = ?",
                    new Object[] {kept, properties & ~kept, row});
        }
        // The row id and resolved media store id are set on the item so later lookups hit its row
        // first.
        item.id = row;
        item.localId = localId(item);
        // Tags are written only when the item has them loaded, so saving an item whose tags were
        // never loaded leaves its memberships alone; the new tags join the affected set so old and
        // new tags are both notified.
        if (item.tagsLoaded()) {
            writeTags(db, item, fields, addTagsOnly);
            affected.addAll(item.getTags());
        }
        // Only the item's current keys are written; stored keys missing from its map are not
        // deleted.
        if (item.metadataLoaded()) {
            for (Map.Entry<String, String> entry : item.getMetadata().entrySet()) {
                db.execSQL("INSERT OR REPLACE INTO media_item_metadata (media_item_id, key, value) VALUES (?, ?, ?)",
                        new Object[] {row, entry.getKey(), entry.getValue()});
            }
        }
        // Null frames are not written; each frame goes in with its position, 0, 1, 2 and so on,
        // taken from the list size before the add.
        if (item instanceof LenticularSqliteImpl && ((LenticularSqliteImpl) item).frames != null) {
            List<Object[]> frames = new ArrayList<Object[]>();
            for (String frame : ((LenticularSqliteImpl) item).frames) {
                frames.add(new Object[] {frame, frames.size()});
            }
            EditHelper editHelper = FrameKeys.newEditHelper(db);
            editHelper.replace(row, frames);
        }
        // ADDED only for an insert; an update, including one after a merge into a copy, is
        // MODIFIED.
        changes.add(item, insert ? ChangeList.ChangeType.ADDED : ChangeList.ChangeType.MODIFIED, affected);
    }

    /**
     * Makes the item's membership of the tags its fields cover match its tags: device folders for
     * local fields, the other tags for cloud fields.
     */
    private void writeTags(ReadWriteSQLiteDatabase db, MediaItemSqliteImpl item, int fields, boolean addTagsOnly) {
        String row = Long.toString(item.id);
        // Unless only adding, first delete the memberships the fields cover: every tag for
        // ALL_FIELDS, device folders for LOCAL_FIELDS, all other tag types for CLOUD_FIELDS.
        if (!addTagsOnly) {
            String scope = fields == ALL_FIELDS ? "" : fields == LOCAL_FIELDS ? " AND type = ?" : " AND type != ?";
            // The tag type is bound only when the scope has a placeholder for it.
            String[] args = fields == ALL_FIELDS ? new String[] {row} : new String[] {row, TagType.LOCAL_FOLDER.name()};
            db.delete("media_item_tag", "media_item_id = ? AND tag_id IN (SELECT _id FROM tag WHERE 1 = 1"
                    + scope + ")", args);
        }
        for (Tag tag : item.getTags()) {
            boolean local = tag.getType() == TagType.LOCAL_FOLDER;
            long tagRow = tagDao.getRowId(tag);
            // Tags without a row are skipped, as are tags outside the fields written. Example: a
            // cloud save of an item in folder F and album A inserts A only, and F's membership is
            // kept.
            if (tagRow == 0 || (local ? (fields & LOCAL_FIELDS) == 0 : (fields & CLOUD_FIELDS) == 0)) {
                continue;
            }
            // With OR IGNORE, a constraint conflict from a pair that already exists is skipped
            // instead of failing the transaction.
            db.execSQL("INSERT OR IGNORE INTO media_item_tag (media_item_id, tag_id) VALUES (?, ?)",
                    new Object[] {item.id, tagRow});
            if (!local) {
                // Only cloud memberships are recorded; every use of the plain HashMap holds its
                // lock, and cleanupTagMembership takes the record away.
                synchronized (savedMemberships) {
                    Set<Long> saved = savedMemberships.get(tagRow);
                    if (saved == null) {
                        saved = new HashSet<Long>();
                        savedMemberships.put(tagRow, saved);
                    }
                    saved.add(item.id);
                }
            }
        }
    }

    /**
     * The row other than the given one that holds the id, 0 if none.
     */
    private static long otherRowWithId(ReadOnlySQLiteDatabase db, ObjectID id, long row) {
        // The first row other than the given one with the same id pair.
        Cursor cursor = db.query("media_item", new String[] {"_id"}, "object_id_msb = ? AND object_id_lsb = ? AND _id != ?",
                new String[] {Long.toString(id.getMostSignificantBits()), Long.toString(id.getLeastSignificantBits()),
                    Long.toString(row)}, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Moves the device fields, local properties, tags, metadata and frames of the local row to the
     * cloud row, and deletes the local row.
     */
    private static void mergeRows(ReadWriteSQLiteDatabase db, long localRow, long cloudRow) {
        // Each statement binds the local row for the inner SELECT and the cloud row for the outer
        // WHERE, in that order.
        Object[] rows = {localRow, cloudRow};
        // The local row's values replace the cloud row's, NULLs included.
        for (String column : new String[] {"local_id", "local_path", "orientation", "date_modified"}) {
            db.execSQL("UPDATE media_item SET " + column + " = (SELECT " + column + " FROM media_item"
                    + " WHERE _id = ?) WHERE _id = ?", rows);
        }
        // Only the LOCAL, CAMERA and BLOB bits are added from the local row; the cloud row's other
        // bits stay.
        db.execSQL("UPDATE media_item SET properties = properties | ((SELECT properties FROM media_item"
                + " WHERE _id = ?) & " + LOCAL_PROPERTIES + ") WHERE _id = ?", rows);
        // The copies must come before deleteRow, which drops the local row's remaining tag and
        // metadata rows; OR IGNORE skips pairs that would conflict with ones the cloud row already
        // has.
        db.execSQL("INSERT OR IGNORE INTO media_item_tag (media_item_id, tag_id) SELECT ?, tag_id"
                + " FROM media_item_tag WHERE media_item_id = ?", new Object[] {cloudRow, localRow});
        db.execSQL("INSERT OR IGNORE INTO media_item_metadata (media_item_id, key, value) SELECT ?, key, value"
                + " FROM media_item_metadata WHERE media_item_id = ?", new Object[] {cloudRow, localRow});
        // Frames are moved rather than copied, so deleteRow finds none left under the local row.
        db.execSQL("UPDATE frame SET media_item_id = ? WHERE media_item_id = ?", new Object[] {cloudRow, localRow});
        deleteRow(db, localRow);
    }

    private static void deleteRow(ReadWriteSQLiteDatabase db, long row) {
        String[] where = {Long.toString(row)};
        // Child rows are removed first, then the item row.
        db.delete("media_item_tag", "media_item_id = ?", where);
        db.delete("media_item_metadata", "media_item_id = ?", where);
        db.delete("frame", "media_item_id = ?", where);
        db.delete("media_item", "_id = ?", where);
    }

    private void notifyObservers(MediaItemDaoChangeList changes) {
        ChangeList<MediaItem> all = changes.allChangeList;
        // An empty change list notifies nobody.
        if (all.isEmpty()) {
            return;
        }
        // All-items observers get the full change list unfiltered.
        for (AllMediaItemsObserver observer : allObservers) {
            observer.onMediaItemCollectionChanged(all);
        }
        // Each property observer gets only the items that have its property, each under its
        // original change type, wrapped in a new MediaItemDaoChangeList.
        for (Map.Entry<MediaProperty, List<MediaPropertyObserver>> entry : propertyObservers.entrySet()) {
            ChangeList<MediaItem> withProperty = new ChangeList<MediaItem>();
            for (ChangeList.ChangeType type : ChangeList.ChangeType.values()) {
                for (MediaItem item : all.getChangeListForType(type)) {
                    if (item.hasProperty(entry.getKey())) {
                        withProperty.addContentsOf(item, type);
                    }
                }
            }
            if (!withProperty.isEmpty()) {
                for (MediaPropertyObserver observer : entry.getValue()) {
                    observer.onMediaItemCollectionChanged(entry.getKey(), new MediaItemDaoChangeList(withProperty));
                }
            }
        }
        Set<MediaType> types = new HashSet<MediaType>();
        Set<Tag> tags = new HashSet<Tag>();
        Set<TagType> tagTypes = new HashSet<TagType>();
        // Media types and tags are gathered into sets so each observer list is called once per
        // type or tag, whatever the number of items; tags are the affected tags recorded per item.
        for (MediaItem item : all.getAllChangeLists()) {
            types.add(item.getType());
            tags.addAll(changes.tags.get(item));
        }
        for (MediaType type : types) {
            // registered() is used here, not observers(), so notification never adds map entries.
            for (MediaTypeObserver observer : registered(typeObservers, type)) {
                observer.onMediaItemCollectionChanged(type);
            }
        }
        // Tag types come from the affected tags, so a tag type observer fires when any tag of that
        // type was affected.
        for (Tag tag : tags) {
            tagTypes.add(tag.getType());
            for (MediaTagObserver observer : registered(tagObservers, tag.getObjectId())) {
                observer.onMediaItemCollectionChanged(tag);
            }
        }
        for (TagType tagType : tagTypes) {
            for (MediaTagTypeObserver observer : registered(tagTypeObservers, tagType)) {
                observer.onMediaItemCollectionChanged(tagType);
            }
        }
        // An item is added once for each of its affected tags that has the property.
        for (Map.Entry<TagProperty, List<MediaTagPropertyObserver>> entry : tagPropertyObservers.entrySet()) {
            ChangeList<MediaItem> inTagWithProperty = new ChangeList<MediaItem>();
            for (ChangeList.ChangeType type : ChangeList.ChangeType.values()) {
                for (MediaItem item : all.getChangeListForType(type)) {
                    for (Tag tag : changes.tags.get(item)) {
                        if (tag.hasProperty(entry.getKey())) {
                            inTagWithProperty.addContentsOf(item, type);
                        }
                    }
                }
            }
            if (!inTagWithProperty.isEmpty()) {
                for (MediaTagPropertyObserver observer : entry.getValue()) {
                    observer.onMediaItemCollectionChanged(entry.getKey(), inTagWithProperty);
                }
            }
        }
    }

    private MediaItemCollection collection(String selection, List<String> args, MediaFilter mediaFilter,
                                           SortOrder sortOrder) {
        // The filter may extend both the selection and the argument list.
        if (mediaFilter != null) {
            selection = mediaFilter.appendSelection(selection, args);
        }
        String[] selectionArgs = args.toArray(new String[args.size()]);
        String orderBy = sortOrder.toString();
        // The same selection, arguments and order string are also given to TimelineQueryImpl, and
        // every matching row is loaded at once.
        return new MediaItemCollectionBeanImpl(query(selection, selectionArgs, sortOrder),
                new TimelineQueryImpl(selection, selectionArgs, orderBy));
    }

    private List<MediaItem> query(String selection, String[] args, SortOrder sortOrder) {
        return query(db(), selection, args, sortOrder);
    }

    /**
     * Callers inside a transaction pass the read-write database so rows written earlier in it are
     * visible; null columns selects every column, and args may be null when the selection has no
     * placeholders.
     */
    private List<MediaItem> query(ReadOnlySQLiteDatabase db, String selection, String[] args, SortOrder sortOrder) {
        List<MediaItem> items = new ArrayList<MediaItem>();
        Cursor cursor = db.query("media_item", null, selection, args, sortOrder.toString());
        try {
            while (cursor.moveToNext()) {
                items.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    private MediaItemSqliteImpl read(Cursor cursor) {
        MediaType type = MediaType.valueOf(string(cursor, "type"));
        GroupType groupType = GroupType.valueOf(string(cursor, "group_type"));
        // The class is chosen from type and group type before any field is set; tags, metadata and
        // frames are not read here.
        MediaItemSqliteImpl item = newItem(type, groupType);
        item.id = number(cursor, "_id");
        item.localId = number(cursor, "local_id");
        item.setObjectId(new ObjectID(number(cursor, "object_id_msb"), number(cursor, "object_id_lsb")));
        // Set again because newItem uses the group type only to choose the class.
        item.setGroupType(groupType);
        item.setName(string(cursor, "name"));
        item.setMIMEType(string(cursor, "mime_type"));
        item.setLocalPath(string(cursor, "local_path"));
        item.setWidth((int) number(cursor, "width"));
        item.setHeight((int) number(cursor, "height"));
        item.setOrientation((int) number(cursor, "orientation"));
        item.setAssetHash((int) number(cursor, "asset_hash"));
        item.setDateCreatedMs(number(cursor, "date_created"));
        item.setDateCreatedUTCMs(number(cursor, "date_created_utc"));
        item.setDateAddedMs(number(cursor, "date_added"));
        item.setDateModifiedMs(number(cursor, "date_modified"));
        item.setTimestampMs(number(cursor, "timestamp"));
        item.setSyncState(SyncState.valueOf(string(cursor, "sync_state")));
        long properties = number(cursor, "properties");
        // Decodes the bit set written by bit(); set bits with no matching CommonMediaProperty are
        // ignored.
        for (CommonMediaProperty property : CommonMediaProperty.values()) {
            if ((properties & bit(property)) != 0) {
                item.getProperties().add(property);
            }
        }
        if (item instanceof Video) {
            ((Video) item).setDuration(number(cursor, "duration"));
        }
        return item;
    }

    private static String inTag() {
        // Two placeholders, filled by args() with the tag's most and least significant halves.
        return "_id IN (SELECT media_item_id FROM media_item_tag WHERE tag_id IN"
                + " (SELECT _id FROM tag WHERE object_id_msb = ? AND object_id_lsb = ?))";
    }

    private static long bit(MediaProperty property) {
        // The property is matched to CommonMediaProperty by name, and a name not found makes
        // valueOf throw; ordinal 3 gives 8. Reordering the enum changes stored bits, and ordinals
        // must stay below 64 because Java takes a long shift count mod 64.
        return 1L << CommonMediaProperty.valueOf(property.name()).ordinal();
    }

    private static String[] args(ObjectID id) {
        // Most significant half first, matching every selection written as object_id_msb = ? AND
        // object_id_lsb = ?.
        return new String[] {Long.toString(id.getMostSignificantBits()), Long.toString(id.getLeastSignificantBits())};
    }

    private static List<String> list(String... values) {
        // A mutable ArrayList, so a filter can append arguments to it.
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, values);
        return list;
    }

    private static <K, V> CopyOnWriteArrayList<V> observers(Map<K, List<V>> map, K key) {
        // Locked so two first registrations under one key cannot each make a list and lose one;
        // the cast holds because this method puts every list in the maps.
        synchronized (map) {
            CopyOnWriteArrayList<V> list = (CopyOnWriteArrayList<V>) map.get(key);
            if (list == null) {
                list = new CopyOnWriteArrayList<V>();
                map.put(key, list);
            }
            return list;
        }
    }

    /**
     * The observers registered under the key; none if nothing was.
     */
    private static <K, V> List<V> registered(Map<K, List<V>> map, K key) {
        // A plain get on the concurrent map, creating nothing.
        List<V> list = map.get(key);
        return list != null ? list : Collections.<V>emptyList();
    }

    private static String string(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is missing.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
