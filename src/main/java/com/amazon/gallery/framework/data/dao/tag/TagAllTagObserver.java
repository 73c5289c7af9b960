/*
 * Callback for code that must hear of every tag change, receiving the whole change list of a
 * write.
 */
package com.amazon.gallery.framework.data.dao.tag;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.model.tags.Tag;

/**
 * Told of every change to the tags.
 */
public interface TagAllTagObserver {
    void onTagsChanged(ChangeList<Tag> changeList);
}
