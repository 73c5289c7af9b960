package com.amazon.gallery.framework.gallery.view.transitions;

/**
 * From a collection to single view: the selected drawable grows onto the single item's place and
 * framing while the rest of the collection fades out. The single view shows once it ends.
 */
public final class CollectionToSingleLayout extends CollectionAndSingleLayout {
}
