/*
 * Callback for code watching one tag type. It receives the type along with the change list, so one
 * observer can serve several types.
 */
package com.amazon.gallery.framework.data.dao.tag;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;

/**
 * Told of the changes to the tags of a type.
 */
public interface TagTagTypeObserver {
    void onTagsChanged(TagType tagType, ChangeList<Tag> changeList);
}
