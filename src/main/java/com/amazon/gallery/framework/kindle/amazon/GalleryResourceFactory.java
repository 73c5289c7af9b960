/*
 * Declares one accessor, getOrange, which implementations answer with an int.
 */
package com.amazon.gallery.framework.kindle.amazon;

public interface GalleryResourceFactory {
    int getOrange();
}
