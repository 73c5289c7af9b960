/*
 * Offers one album per tag, with album ids being tag object ids in string form. Lookups parse the
 * id, fetch the tag from the tag DAO and build a TagAlbum whose count comes from a fresh item
 * query, so each album costs one query per call. Changes to album, source and folder tags are
 * relayed to the registered observers, and so is clearAlbums.
 */
package com.amazon.gallery.framework.screensaver.album;

import android.content.Context;

import com.amazon.gallery.framework.data.dao.SortOrder;
import com.amazon.gallery.framework.data.dao.SortTypeDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.MultipleTagTypeObserver;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.network.http.senna.CoverIdWarehouse;
import com.amazon.photos.R;

import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class TagAlbumProvider implements AlbumProvider {
    private static final String TAG = TagAlbumProvider.class.getName();
    /**
     * Tags are listed by their "label" column, ascending and ignoring case, so "beach" sorts
     * before "Zoo".
     */
    public static final SortOrder ALPHA_ORDER = new SortOrder("label", SortOrder.Order.NOCASE_ASC);
    private final Queue<OnAlbumProviderDataChange> albumObservers;
    private final CoverIdWarehouse coverIdWarehouse;
    private Context context;
    private MediaItemDao mediaItemDao;
    private TagDao tagDao;
    private final SortTypeDao sortTypeDao;

    public TagAlbumProvider(Context context, MediaItemDao mediaItemDao, TagDao tagDao, CoverIdWarehouse coverIdWarehouse, SortTypeDao sortTypeDao) {
        this.context = context;
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
        this.albumObservers = new ConcurrentLinkedQueue();
        this.coverIdWarehouse = coverIdWarehouse;
        this.sortTypeDao = sortTypeDao;
        // One handler serves all three tag types, so a change to any of them sends the same
        // notification.
        MultipleTagTypeObserver.TagTypeUpdateHandler handler = new MultipleTagTypeObserver.TagTypeUpdateHandler() {
            public void update() {
                TagAlbumProvider.this.notifyAlbumProviderDataChangeListeners();
            }
        };
        MultipleTagTypeObserver multipleTagTypeObserver = new MultipleTagTypeObserver(mediaItemDao, tagDao);
        multipleTagTypeObserver.registerType(TagType.ALBUM, handler);
        multipleTagTypeObserver.registerType(TagType.SOURCE, handler);
        multipleTagTypeObserver.registerType(TagType.FOLDER, handler);
    }

    private void notifyAlbumProviderDataChangeListeners() {
        for (OnAlbumProviderDataChange observer : this.albumObservers) {
            observer.onAlbumProviderDataChange();
        }
    }

    public final void loadAlbums(ScreenSaverAlbumProvider.AlbumLoadCallback callback) {
        // Each tag gets one callback even when it holds no items, unlike the fixed albums, which
        // skip an empty library.
        for (Tag tag : this.tagDao.getTags(ALPHA_ORDER)) {
            callback.onAlbumLoad(getAlbumFromTag(tag));
        }
    }

    public final void registerOnAlbumCollectionChange(OnAlbumProviderDataChange observer) {
        this.albumObservers.add(observer);
    }

    public final boolean containsAlbumKey(String albumId) {
        return getTag(albumId) != null;
    }

    private Tag getTag(String albumId) {
        ObjectID objectId;
        try {
            // Any exception from parsing becomes a null tag. A malformed id therefore makes
            // containsAlbumKey return false instead of throwing.
            objectId = ObjectID.parseString(albumId);
        } catch (Exception e) {
            return null;
        }
        return this.tagDao.getTagById(objectId);
    }

    public final ScreenSaverAlbum getAlbum(String albumId) {
        // Needs an id that containsAlbumKey has accepted. For an unknown id getTag returns null,
        // and getAlbumFromTag reads from it straight away.
        return getAlbumFromTag(getTag(albumId));
    }

    public final List<MediaItem> getMediaItems(String albumId, boolean useRandomOrder) {
        List<MediaItem> list;
        // The tag is looked up twice, once inside containsAlbumKey and once here.
        if (containsAlbumKey(albumId)) {
            Tag tag = getTag(albumId);
            if (useRandomOrder) {
                list = this.mediaItemDao.getItemsByTag(tag, SortOrder.RANDOM_ORDER).getMediaItems();
            } else {
                // Without random order, items follow the sort type saved under the tag's own id
                // string, the same value that serves as the album key.
                list = this.mediaItemDao.getItemsByTag(tag, this.sortTypeDao.getSortTypeById(tag.getObjectId().toString()).getSortOrder()).getMediaItems();
            }
            return list;
        }
        list = Collections.emptyList();
        return list;
    }

    private TagAlbum getAlbumFromTag(Tag tag) {
        // A tag without a cover id gets a null cover item instead of a lookup.
        MediaItem coverItem = tag.getCoverId() == null ? null : this.mediaItemDao.getItemById(tag.getCoverId());
        // A tag with the cloud drive property is shown under a localized name instead of its
        // label. The count is the size of the tag's item list in its saved sort order.
        return new TagAlbum(this.coverIdWarehouse, tag, coverItem, tag.hasProperty(TagProperty.YOUR_CLOUD_DRIVE) ? this.context.getString(R.string.adrive_gallery_common_dir_your_cloud_drive) : tag.getLabel(), this.mediaItemDao.getItemsByTag(tag, this.sortTypeDao.getSortTypeById(tag.getObjectId().toString()).getSortOrder()).getMediaItems().size());
    }

    public final void clearAlbums() {
        notifyAlbumProviderDataChangeListeners();
    }
}
