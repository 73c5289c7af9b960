/*
 * Callback for code watching a single tag, handed that tag when it changes.
 */
package com.amazon.gallery.framework.data.dao.tag;

import com.amazon.gallery.framework.model.tags.Tag;

/**
 * Told when one tag changes or is removed.
 */
public interface TagTagObserver {
    void onTagChanged(Tag tag);
}
