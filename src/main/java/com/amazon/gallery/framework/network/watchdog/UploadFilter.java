package com.amazon.gallery.framework.network.watchdog;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.media.MediaItemCollection;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;
import com.amazon.gallery.framework.model.tags.TagType;

import java.util.HashMap;
import java.util.Map;

/**
 * Container for upload filters used to indicate which items should be uploaded.
 *
 * The currently supported filters are:
 *
 *  - PROPERTY: local folder tags containing the specified property
 *  - TAG:      a single tag
 *
 */
public final class UploadFilter {
    protected final UploadFilterType uploadFilterType;
    protected TagProperty tagProperty;
    protected Tag tag;


    /**
     * This constructor always builds a PROPERTY filter, so getMediaItems takes the PROPERTY
     * branch.
     */
    public UploadFilter(final TagProperty tagProperty) {
        this.tagProperty = tagProperty;
        uploadFilterType = UploadFilterType.PROPERTY;
    }


    /**
     * Retrieve all unuploaded media items based on the type of upload filter.
     *
     * @param tagDao The dao to retrieve tag information from
     * @param mediaItemDao The dao to retrieve media item information from
     * @return A map of tags to media item collections
     */
    public final Map<Tag, MediaItemCollection> getMediaItems(final TagDao tagDao, final MediaItemDao mediaItemDao) {
        // A new map is built on every call, and an empty map is returned when nothing matches.
        Map<Tag, MediaItemCollection> mediaItems = new HashMap<>();

        switch (uploadFilterType) {
            case PROPERTY:
                // Each local folder tag carrying the property gets its own entry. If no tags
                // match, the map stays empty.
                for (Tag tag : tagDao.getTagsByProperty(TagType.LOCAL_FOLDER, tagProperty)) {
                    mediaItems.put(tag, mediaItemDao.getUnuploadedItemsByTag(tag));
                }
                break;
            case TAG:
                mediaItems.put(tag, mediaItemDao.getUnuploadedItemsByTag(tag));
                break;
            // Any other filter type also yields an empty map.
            default:
                break;
        }

        return mediaItems;
    }


    protected static enum UploadFilterType {
        PROPERTY,
        TAG
    }
}
