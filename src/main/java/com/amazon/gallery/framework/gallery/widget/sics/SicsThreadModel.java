package com.amazon.gallery.framework.gallery.widget.sics;

import com.amazon.sics.ISicsThreadingModel;

/**
 * The threading model the gallery's image caches are built with.
 */
public final class SicsThreadModel implements ISicsThreadingModel {
}
