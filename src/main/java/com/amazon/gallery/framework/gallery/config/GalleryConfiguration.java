package com.amazon.gallery.framework.gallery.config;

import com.amazon.gallery.framework.gallery.view.ViewDescriptor;

/**
 * What the gallery screen starts with.
 */
public interface GalleryConfiguration {
    /**
     * @return the view shown when there is no saved view to restore
     */
    ViewDescriptor getInitialViewDescriptor();
}
