/*
 * Plain enum returned by Tag.getType, with no behaviour.
 */
package com.amazon.gallery.framework.model.tags;

/**
 * The kinds of collection: cloud albums, the cloud's all-items collection, cloud sources and
 * folders, and the device's folders.
 */
public enum TagType {
    ALBUM,
    ALL,
    SOURCE,
    FOLDER,
    LOCAL_FOLDER
}
