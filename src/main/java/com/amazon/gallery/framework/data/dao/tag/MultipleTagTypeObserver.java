/*
 * Sends change notifications for chosen tag types to one handler per type. registerType stores the
 * handler and subscribes this object to both the media item DAO and the tag DAO for that type. A
 * callback from either DAO then runs the handler stored for that type.
 */
package com.amazon.gallery.framework.data.dao.tag;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaTagTypeObserver;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultipleTagTypeObserver implements MediaTagTypeObserver, TagTagTypeObserver {
    private static final String TAG = MultipleTagTypeObserver.class.getName();
    private final MediaItemDao mediaItemDao;
    private final TagDao tagDao;
    /**
     * A concurrent map, so callbacks can look up handlers while types are being registered.
     */
    private final Map<TagType, TagTypeUpdateHandler> typeMap;

    public interface TagTypeUpdateHandler {
        void update();
    }

    public MultipleTagTypeObserver(MediaItemDao mediaItemDao, TagDao tagDao) {
        this.mediaItemDao = mediaItemDao;
        this.tagDao = tagDao;
        this.typeMap = new ConcurrentHashMap();
    }

    public final void registerType(TagType tagType, TagTypeUpdateHandler handler) {
        // A repeat registration is ignored, which keeps the first handler and avoids duplicate DAO
        // subscriptions.
        if (this.typeMap.containsKey(tagType)) {
            return;
        }
        Object[] objArr = new Object[]{tagType};
        this.typeMap.put(tagType, handler);
        this.mediaItemDao.registerObserverByTagType(this, tagType);
        this.tagDao.registerObserver(this, tagType);
    }

    public final void onMediaItemCollectionChanged(TagType tagType) {
        Object[] objArr = new Object[]{tagType};
        notifyTagTypeChange(tagType);
    }

    private void notifyTagTypeChange(TagType tagType) {
        TagTypeUpdateHandler handler = this.typeMap.get(tagType);
        // Types that were never registered have no handler and are silently ignored.
        if (handler != null) {
            handler.update();
        }
    }

    /**
     * Tag changes run the same handler as media changes; the change list itself is not passed on.
     */
    public final void onTagsChanged(TagType tagType, ChangeList<Tag> changeList) {
        Object[] objArr = new Object[]{tagType};
        notifyTagTypeChange(tagType);
    }
}
