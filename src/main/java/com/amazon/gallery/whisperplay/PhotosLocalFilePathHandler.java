/*
 * Resolves positions in a remote collection to media items and their on-disk image files.
 * getMediaItem turns a Collection into a cached MediaItemCollection. It builds a ViewDescriptor
 * from the collection's tag, media property or media type plus its sort type, then queries with a
 * filter fixed to cloud-backed items. The cache and the collection it belongs to are shared state,
 * guarded by synchronized methods, and clearMediaItemCollection forces the next lookup to query
 * again. loadContent and the file path methods look for local JPG assets around a 512 target size
 * and fall back to the network store.
 */
package com.amazon.gallery.whisperplay;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.filter.DataSource;
import com.amazon.gallery.framework.data.dao.filter.DataSourceFilter;
import com.amazon.gallery.framework.data.dao.filter.MediaFilter;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.data.store.Asset;
import com.amazon.gallery.framework.data.store.DiskStore;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.gallery.view.ViewDescriptorQuery;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.media.MediaProperty;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.disk.ContentLoadCallback;
import com.amazon.gallery.framework.network.disk.NetworkStore;
import com.amazon.photos.services.Collection;

import java.util.List;

import org.apache.thrift.TDeserializer;

public class PhotosLocalFilePathHandler {

    private static final String TAG = PhotosLocalFilePathHandler.class.getName();
    private TDeserializer tDeserializer;
    private ViewDescriptorQuery viewDescriptorQuery;

    private final DiskStore diskStore;
    private final NetworkStore networkStore;
    private final MediaItemDao mediaItemDao;
    private final TagDao tagDao;
    /**
     * Restricts every query to items whose data source is HAS_CLOUD; the constructor sets it once.
     */
    private MediaFilter mediaFilter = new MediaFilter();
    /**
     * Cached query result for activeCollection; null means the next lookup must rebuild it.
     */
    private MediaItemCollection mediaItemCollection = null;
    /**
     * The Collection that the cache was built for, compared with equals on each lookup.
     */
    private Collection activeCollection = null;

    public PhotosLocalFilePathHandler(DiskStore diskStore, NetworkStore networkStore, MediaItemDao mediaItemDao,
                                      TagDao tagDao, ViewDescriptorQuery viewDescriptorQuery) {
        this.diskStore = diskStore;
        this.networkStore = networkStore;
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
        this.tDeserializer = new TDeserializer();
        mediaFilter.setDataSourceFilter(new DataSourceFilter(DataSource.HAS_CLOUD));
        this.viewDescriptorQuery = viewDescriptorQuery;
    }

    /**
     * A null collection gives null. The list is rebuilt only when the collection is not equal to
     * the active one, both are sorted collections of different sort types, or the cache was
     * cleared. For a custom data set no query runs, and the cached value is returned as it stands.
     */
    private synchronized MediaItemCollection getMediaItemCollection(Collection collection) {

        if (collection != null) {
            // Example: two requests for the same tag as SortedCollections that differ in sort type
            // trigger a rebuild, while a repeated identical request returns the cached list.
            if(!collection.equals(activeCollection) || mediaItemCollection == null
                    || (collection instanceof SortedCollection && activeCollection instanceof SortedCollection
                    && ((SortedCollection) collection).getSortType() != ((SortedCollection) activeCollection).getSortType())) {
                ViewDescriptor vd = new ViewDescriptor();
                // For a custom data set the cached list is left as it is, yet activeCollection
                // still moves to the new collection, so a later equal request gets whatever list
                // was cached before.
                if (!collection.isSetCustomDataSet()) {
                    if (collection.isSetCollectionId()) {
                        ObjectID tagId = ObjectID.parseString(collection.getCollectionId());
                        Tag tag = tagDao.getTagById(tagId);
                        if (tag == null) {
                            // This propagates out of getMediaItem, because both of its calls into
                            // this method sit outside its try blocks.
                            throw new IllegalStateException("Tag does not exist!");
                        }
                        vd.setTag(tag);
                    } else if (collection.isSetMediaProperty()) {
                        MediaProperty mediaProperty = MediaProperty.fromString(collection.getMediaProperty());
                        vd.setMediaProperty(mediaProperty);
                    } else if (collection.isSetMediaType()) {
                        MediaType mediaType = MediaType.valueOf(collection.getMediaType());
                        vd.setMediaType(mediaType);
                    } else if (collection.isSetAll()) {
                        // nothing to restrict
                    }

                    // Only a SortedCollection carries a sort type; for a plain Collection none is
                    // set on the descriptor.
                    if (collection instanceof SortedCollection) {
                        vd.setMediaItemSortType(((SortedCollection) collection).getSortType());
                    }
                    mediaItemCollection  = viewDescriptorQuery.getMediaItemCollection(vd, mediaItemDao, null, mediaFilter);
                }
                activeCollection = collection;
                return mediaItemCollection;
            } else {
                return mediaItemCollection;
            }
        }
        return null;
    }

    public synchronized final void clearMediaItemCollection() {
        mediaItemCollection = null;
    }

    /**
     * Returns null for a null collection. If reading the index throws, for example past the end of
     * a stale list, the cache is dropped and the query runs once more. A second failure logs,
     * clears the cache again and returns null.
     */
    public final MediaItem getMediaItem(Collection collection, int index) {
        MediaItem item = null;
        MediaItemCollection mediaItemCollection = getMediaItemCollection(collection);
        if (mediaItemCollection != null) {
            try {
                item = mediaItemCollection.getMediaItems().get(index);
            } catch (Exception e) {
                // throw away index and try to load latest
                clearMediaItemCollection();

                // The local variable shadows the field of the same name. The rebuild happens
                // because the field is now null, even when the collection equals the active one.
                mediaItemCollection = getMediaItemCollection(collection);
                if (mediaItemCollection != null) {
                    try {
                        item = mediaItemCollection.getMediaItems().get(index);
                    } catch (Exception e2) {
                        GLogger.ex(TAG, "Failed to get media item after refresh of collection, must have some stale data", e2);
                        clearMediaItemCollection();
                        item = null;
                    }
                }
            }
        }
        return item;
    }

    /**
     * Checks for a cached 512x512 JPG first. Only on a miss does the network store fetch one
     * scaled to fit 512x512 and report through the callback. On a hit the callback succeeds at
     * once on the calling thread.
     */
    public final void loadContent(MediaItem mediaItem, ContentLoadCallback callback) {
        String localPath = getFilePathExactMatch(mediaItem, 512);
        if (localPath == null) {
            networkStore.loadContent(mediaItem, 512, 512,
                    ScaleMode.SCALE_TO_FIT, Asset.AssetType.JPG, callback, true);
        } else {
            callback.onContentLoadSuccess();
        }
    }

    /**
     * Returns the item's non-empty local path if it has one, otherwise a path chosen from the disk
     * store's assets. It returns null for a null item or when there are no assets.
     */
    public final String getFilePath(MediaItem item) {
        String path = null;
        if (item != null) {
            if (item.getLocalPath() != null && !item.getLocalPath().isEmpty()) {
                path = item.getLocalPath();
            } else {
                List<Asset> assets = diskStore.getAssets(item);
                if (assets.size() > 0) {
                    //find highest res under 512
                    Asset bestFitAsset = null;
                    // The first asset seeds the choice whatever its size, and a later one replaces
                    // it only if it is larger and at most 512. Example: sizes 128, 256, 1024 give
                    // 256, while sizes 1024, 256, 512 keep the seed 1024, since neither later size
                    // is larger.
                    for (Asset asset : assets) {
                        if (bestFitAsset == null) {
                            bestFitAsset = asset;
                        } else if (bestFitAsset.getP2Size() < asset.getP2Size() &&
                                asset.getP2Size() <= 512) {
                            bestFitAsset = asset;
                        }
                    }
                    path = bestFitAsset.getAsset().getAbsolutePath();
                }
            }
        }
        return path;
    }

    /**
     * Asks the disk store for a JPG asset at p2Size by p2Size. It returns the absolute path only
     * when the store has one and the file exists, otherwise null.
     */
    public final String getFilePathExactMatch(MediaItem item, int p2Size) {
        Asset asset = diskStore.getAsset(item, p2Size, p2Size, Asset.AssetType.JPG);
        return asset != null && asset.getAsset() != null && asset.getAsset().exists() ?
                asset.getAsset().getAbsolutePath() : null;
    }
}
