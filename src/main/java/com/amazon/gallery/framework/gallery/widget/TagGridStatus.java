package com.amazon.gallery.framework.gallery.widget;

import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagProperty;

/**
 * Grid status for tag grids, also holding the tag type to show.
 *
 */
public final class TagGridStatus extends GridStatus<Tag>  {

    /**
     * The tag type this status holds.
     * 
     * @see com.amazon.gallery.framework.model.tags.TagProperty
     */
    private TagProperty tagProperty;

    public TagGridStatus() {
        // Defaults to CLOUD until set.
        this.tagProperty = TagProperty.CLOUD;
    }

    /**
     * @param newTagProperty
     *            the new tag type
     */
    public final synchronized void setTagProperty(TagProperty newTagProperty) {
        // Both accessors are synchronized so a value set on one thread is seen by readers on
        // another.
        tagProperty = newTagProperty;
    }

    /**
     * @return The desired tag type to show.
     *         
     * @see com.amazon.gallery.framework.model.tags.TagProperty
     */
    public final synchronized TagProperty getTagProperty() {
        return this.tagProperty;
    }
}
