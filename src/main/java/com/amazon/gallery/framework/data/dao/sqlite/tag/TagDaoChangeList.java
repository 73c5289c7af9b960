/*
 * Keeps, beside the base change list, an ordered set of the tags whose last recorded change was
 * not a removal.
 */
package com.amazon.gallery.framework.data.dao.sqlite.tag;

import com.amazon.gallery.framework.data.dao.ChangeList;
import com.amazon.gallery.framework.model.tags.Tag;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tags a write changed; modifiedTags holds the ones added or modified.
 */
public final class TagDaoChangeList extends ChangeList<Tag> {

    public final Set<Tag> modifiedTags = new LinkedHashSet<Tag>();

    @Override
    public void addContentsOf(Tag tag, ChangeType type) {
        super.addContentsOf(tag, type);
        // A removal drops the tag even if it was added earlier in the same list. Adding a tag
        // already present keeps its first position, as LinkedHashSet does.
        if (type == ChangeType.REMOVED) {
            modifiedTags.remove(tag);
        } else {
            modifiedTags.add(tag);
        }
    }
}
