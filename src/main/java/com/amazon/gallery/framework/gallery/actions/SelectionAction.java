package com.amazon.gallery.framework.gallery.actions;

import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;

import java.util.List;

/**
 * An action that can be run on a selection of media items or tags.
 */
public interface SelectionAction {

    boolean canExecute(final List<MediaItem> selection);

    void execute(final List<MediaItem> selection);

    /**
     * Tag counterparts of the two methods above; an implementation may accept only one of the two
     * selection kinds.
     */
    boolean canExecuteTags(final List<Tag> selectionTags);

    void executeTags(final List<Tag> selectionTags);

}
