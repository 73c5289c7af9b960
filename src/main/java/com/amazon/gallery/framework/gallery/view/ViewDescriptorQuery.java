package com.amazon.gallery.framework.gallery.view;

import com.amazon.gallery.framework.data.dao.MediaItemSortType;
import com.amazon.gallery.framework.data.dao.filter.MediaFilter;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.model.TimelineQueryImpl;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.model.media.MediaItemCollection;

/**
 * This class is responsible for transforming ViewDescriptors into MediaItemCollections.
 */
public final class ViewDescriptorQuery {
    /**
     * Constructs a MediaItemCollection based on a given ViewDescriptor
     *
     * @param viewDescriptor
     *            the view descriptor
     * @param mediaItemDao
     *            the media item DAO
     * @param demoManager
     *            Demo manager used to check for demo mode.
     * @param mediaFilter
     *            Optionally filter the MediaItems.
     * @return media item collection
     */
    public static MediaItemCollection getMediaItemCollection(final ViewDescriptor viewDescriptor,
            final MediaItemDao mediaItemDao, final PhotosDemoManager demoManager,
            final MediaFilter mediaFilter) {

        MediaItemSortType sortType = viewDescriptor.mediaItemSortType;

        // A sort type set on the descriptor always wins, even in demo mode.
        if (sortType == null) {
            // In demo mode, items are sorted by name.
            if (demoManager != null && demoManager.isInDemoMode()) {
                sortType = MediaItemSortType.NAME_ASC;
            } else if (viewDescriptor.mediaItemSortType != null) {
                sortType = viewDescriptor.mediaItemSortType;
            } else {
                // Defaults are newest first for tag, property, everything and media type, and
                // oldest first for any other collection type.
                switch (viewDescriptor.collectionType) {
                    case TAG:
                    case MEDIA_PROPERTY:
                    case EVERYTHING:
                    case MEDIA_TYPE:
                        sortType = MediaItemSortType.DATE_TAKEN_DESC;
                        break;
                    default:
                        sortType = MediaItemSortType.DATE_TAKEN_ASC;
                        break;
                }
            }
        }

        MediaItemCollection mediaItemCollection;

        switch (viewDescriptor.collectionType) {
            // Custom sets are returned as given; the resolved sortType is neither applied nor
            // recorded on them.
            case CUSTOM_DATA_SET:
                return viewDescriptor.customDataSet;
            case TAG:
                mediaItemCollection = mediaItemDao.getItemsByTag(viewDescriptor.getTag(), mediaFilter,
                        sortType.getSortOrder());
                break;
            case MEDIA_PROPERTY:
                mediaItemCollection = mediaItemDao.getItemsByProperty(viewDescriptor.mediaProperty, mediaFilter,
                        sortType.getSortOrder());
                break;
            case MEDIA_TYPE:
                mediaItemCollection = mediaItemDao.getItemsByMediaType(viewDescriptor.mediaType, mediaFilter,
                        sortType.getSortOrder());
                break;
            case EVERYTHING:
                mediaItemCollection = mediaItemDao.getAllItems(mediaFilter, sortType.getSortOrder());
                break;
            default:
                // Any other collection type yields null rather than a collection.
                return null;
        }

        // Keep reference to the MediaItemSortType
        ((TimelineQueryImpl) mediaItemCollection.getTimelineQuery()).setMediaItemSortType(sortType);

        return mediaItemCollection;
    }
}
