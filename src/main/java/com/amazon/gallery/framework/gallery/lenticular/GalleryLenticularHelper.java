package com.amazon.gallery.framework.gallery.lenticular;

/**
 * The lenticular support of the gallery, held as a bean of the application.
 */
public class GalleryLenticularHelper {
}
