/*
 * Names the scope of a sync; a context built with a tag id covers that tag's media items.
 */
package com.amazon.gallery.framework.network.http.senna.sync.manager;

import com.amazon.gallery.framework.model.ObjectID;

/**
 * What a sync covers: the whole app, all media items, or the media items of one tag.
 */
public final class SyncContext {
    /**
     * APP and ALL both hold a null tag id, so they can be told apart only by reference and never
     * by getTagId.
     */
    public static final SyncContext APP = new SyncContext(null);
    public static final SyncContext ALL = new SyncContext(null);

    private final ObjectID tagId;

    public SyncContext(ObjectID tagId) {
        this.tagId = tagId;
    }

    public ObjectID getTagId() {
        return tagId;
    }
}
