/*
 * canExecute tells whether the action applies to a view descriptor and an optional shown item, and
 * executeViewDescriptor runs the action on that same pair.
 */
package com.amazon.gallery.framework.gallery.actions;

import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.model.media.MediaItem;

/**
 * An action on what a view shows: its collection and, in single view, its item.
 */
public interface ViewDescriptorAction {
    /**
     * @param mediaItem the item shown, or null
     */
    boolean canExecute(ViewDescriptor descriptor, MediaItem mediaItem);

    void executeViewDescriptor(ViewDescriptor descriptor, MediaItem mediaItem);
}
