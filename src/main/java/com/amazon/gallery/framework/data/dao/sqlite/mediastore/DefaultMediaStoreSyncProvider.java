/*
 * Brings the stored device media items in line with the media store. It reads each helper's rows
 * and matches them by media store id to stored LOCAL items. It creates or refills items whose row
 * is new or changed, groups rows into folders by bucket, and notes stored items that have no row.
 * It then creates or refreshes one tag per folder, files items into their folder's tag with a
 * matching CAMERA property, saves them, and strips device fields from vanished items. If every
 * query returned rows, it finally removes folder tags that have no bucket left.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediastore;

import android.content.Context;
import android.database.Cursor;

import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.dao.filter.MediaFilter;
import com.amazon.gallery.framework.data.dao.filter.MediaTypeFilter;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.sqlite.mediaitem.MediaItemSqliteImpl;
import com.amazon.gallery.framework.data.dao.sqlite.tag.DefaultTagFactory;
import com.amazon.gallery.framework.data.dao.sqlite.tag.TagFactory;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes the device's media items match the media store: a row becomes a media item with the
 * LOCAL property, in the tag of its folder (its bucket), and an item whose row is gone loses its
 * device fields. The camera folder's tag and items get the CAMERA property. A media type whose
 * rows cannot be read is left as it is.
 */
public class DefaultMediaStoreSyncProvider extends AbstractMediaStoreSyncProvider {

    private static final String TAG = DefaultMediaStoreSyncProvider.class.getName();

    private final Context context;
    private final MediaItemDao mediaItemDao;
    private final TagDao tagDao;
    private final MediaStoreItemHelper[] helpers;

    public DefaultMediaStoreSyncProvider(Context context, MediaItemDao mediaItemDao, TagDao tagDao,
                                         MediaStoreImageHelper imageHelper, MediaStoreVideoHelper videoHelper) {
        this.context = context;
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
        this.helpers = new MediaStoreItemHelper[] {imageHelper, videoHelper};
    }

    /**
     * The items of one folder.
     */
    private static final class Folder {
        final String name;
        final File path;
        final List<MediaItem> items = new ArrayList<MediaItem>();
        MediaItem cover;

        Folder(String name, File path) {
            this.name = name;
            this.path = path;
        }
    }

    @Override
    protected final void sync(boolean notify) {
        // Insertion-ordered, so folders are tagged in the order their first row was read; images
        // and videos share this map, so a bucket that holds both is one folder.
        Map<Long, Folder> folders = new LinkedHashMap<Long, Folder>();
        // Holds each item to save once, whether it was new, refilled or moved into a different
        // tag.
        Set<MediaItem> changed = new LinkedHashSet<MediaItem>();
        List<MediaItem> gone = new ArrayList<MediaItem>();
        boolean complete = true;
        TagFactory tagFactory = new DefaultTagFactory(tagDao);
        for (MediaStoreItemHelper helper : helpers) {
            // The factory is used only after this loop, so by then it has been given every
            // non-null camera path the helpers report.
            if (helper.getCameraDirPath() != null) {
                tagFactory.setCameraDirPath(helper.getCameraDirPath());
            }
            Cursor cursor = context.getContentResolver().query(helper.getContentUri(), helper.getProjection(),
                    null, null, null);
            // A type with no cursor is skipped before its stored items are read, so none of them
            // count as gone. The final removal of empty folder tags is also skipped, since that
            // type's buckets would look empty.
            if (cursor == null) {
                GLogger.w(TAG, "The media store gave no %s rows", helper.getMediaType());
                complete = false;
                continue;
            }
            // Each row removes its id from this map, so what is left once the rows are read is the
            // stored items whose row is gone.
            Map<Long, MediaItem> stored = storedItems(helper);
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    MediaItem item = stored.remove(id);
                    if (item == null) {
                        item = mediaItemDao.create(helper.getMediaType(), GroupType.NONE);
                        // A new item's object id pairs 0 with the media store id, the same form
                        // the folder tag ids below use for bucket ids.
                        item.setObjectId(new ObjectID(0L, id));
                        item.setSyncState(SyncState.NONE);
                        helper.fill(cursor, item);
                        changed.add(item);
                    } else if (item.getDateModifiedMs() != cursor.getLong(9) * 1000
                            || !cursor.getString(1).equals(item.getLocalPath())) {
                        // Reached for a stored item whose path differs from column 1, or whose
                        // modified time differs from column 9 read as seconds: 1234 s in the row
                        // matches 1234000 ms on the item. Unchanged rows are neither refilled nor
                        // saved.
                        helper.fill(cursor, item);
                        changed.add(item);
                    }
                    // Rows are grouped by column 10. The folder's name comes from column 11, and
                    // its path is the parent directory of the first file seen in that bucket.
                    long bucket = cursor.getLong(10);
                    Folder folder = folders.get(bucket);
                    if (folder == null) {
                        folder = new Folder(cursor.getString(11), new File(cursor.getString(1)).getParentFile());
                        folders.put(bucket, folder);
                    }
                    folder.items.add(item);
                    // The cover is the item with the latest modification time; on a tie, the row
                    // read first stays the cover.
                    if (folder.cover == null || item.getDateModifiedMs() > folder.cover.getDateModifiedMs()) {
                        folder.cover = item;
                    }
                }
            } finally {
                cursor.close();
            }
            gone.addAll(stored.values());
        }

        Map<ObjectID, Tag> folderTags = new HashMap<ObjectID, Tag>();
        List<Tag> tagsToSave = new ArrayList<Tag>();
        for (Map.Entry<Long, Folder> entry : folders.entrySet()) {
            ObjectID folderId = new ObjectID(0L, entry.getKey());
            Folder folder = entry.getValue();
            Tag tag = tagDao.getTagById(folderId);
            if (tag == null) {
                tag = tagFactory.createLocalTag(folderId, folder.name, folder.path, folder.cover);
                tagsToSave.add(tag);
            } else if (!folder.path.getAbsolutePath().equals(tag.getLocalPath())
                    || itemWithId(folder.items, tag.getCoverId()) == null) {
                // An existing tag is refreshed when its folder path changed or its cover is no
                // longer one of the folder's items, for example after the cover's file was
                // deleted; its label, path and cover are all rewritten.
                tag.setLabel(folder.name);
                tag.setLocalPath(folder.path.getAbsolutePath());
                tag.setCoverId(folder.cover.getObjectId());
                tagsToSave.add(tag);
            }
            folderTags.put(folderId, tag);
        }
        if (!tagsToSave.isEmpty()) {
            // All new and refreshed tags are saved in one call, before any item is put into them.
            tagDao.save(tagsToSave, notify);
        }

        for (Map.Entry<Long, Folder> entry : folders.entrySet()) {
            Tag tag = folderTags.get(new ObjectID(0L, entry.getKey()));
            boolean camera = tag.hasProperty(TagProperty.CAMERA);
            // An item is rechecked when it changed or when its folder's tag was just created or
            // refreshed.
            boolean tagSaved = tagsToSave.contains(tag);
            for (MediaItem item : entry.getValue().items) {
                // an unchanged item of a folder that had its tag is in it already
                if ((changed.contains(item) || tagSaved)
                        && (!item.getTags().contains(tag) || camera != item.hasProperty(CommonMediaProperty.CAMERA))) {
                    // Every folder tag is dropped first, the item's own included, so an item that
                    // moved to another bucket ends up only in its current folder's tag.
                    for (Iterator<Tag> it = item.getTags().iterator(); it.hasNext();) {
                        if (it.next().getType() == TagType.LOCAL_FOLDER) {
                            it.remove();
                        }
                    }
                    item.getTags().add(tag);
                    // The item's CAMERA property follows its folder tag: it is set in a camera
                    // folder and cleared elsewhere.
                    if (camera) {
                        item.getProperties().add(CommonMediaProperty.CAMERA);
                    } else {
                        item.getProperties().remove(CommonMediaProperty.CAMERA);
                    }
                    // Added so that an item moved into a new tag is saved even if its row did not
                    // change.
                    changed.add(item);
                }
            }
        }
        if (!changed.isEmpty()) {
            mediaItemDao.saveMergedFields(changed, notify);
        }
        for (MediaItem item : gone) {
            mediaItemDao.deleteLocalFields(item, notify);
        }

        // Runs only when every helper returned rows: any folder tag whose id matched no bucket in
        // this sync is removed through one change list.
        if (complete) {
            ChangeList<Tag> emptyFolders = new ChangeList<Tag>();
            for (Tag tag : tagDao.getTagsByType(TagType.LOCAL_FOLDER)) {
                if (!folderTags.containsKey(tag.getObjectId())) {
                    emptyFolders.addContentsOf(tag, ChangeList.ChangeType.REMOVED);
                }
            }
            if (!emptyFolders.isEmpty()) {
                tagDao.applyChangeList(emptyFolders, notify);
            }
        }
        GLogger.i(TAG, "Media store sync: %d items saved, %d removed, %d folders", changed.size(), gone.size(),
                folders.size());
    }

    /**
     * The stored device items of the helper's type, by media store id.
     */
    private Map<Long, MediaItem> storedItems(MediaStoreItemHelper helper) {
        MediaFilter filter = new MediaFilter();
        filter.setMediaTypeFilter(new MediaTypeFilter(helper.getMediaType()));
        Map<Long, MediaItem> items = new HashMap<Long, MediaItem>();
        for (MediaItem item : mediaItemDao.getItemsByProperty(CommonMediaProperty.LOCAL, filter,
                MediaItemSortType.DATE_TAKEN_DESC.getSortOrder()).getMediaItems()) {
            // Keyed by media store id so each row's column 0 can find its item; the cast expects
            // the dao to return items of the sqlite type.
            items.put(((MediaItemSqliteImpl) item).getLocalId(), item);
        }
        return items;
    }

    /**
     * Linear search by object id. It returns null when no item matches, including when the id is
     * null, and a null result makes the caller refresh the tag.
     */
    private static MediaItem itemWithId(List<MediaItem> items, ObjectID id) {
        for (MediaItem item : items) {
            if (item.getObjectId().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
