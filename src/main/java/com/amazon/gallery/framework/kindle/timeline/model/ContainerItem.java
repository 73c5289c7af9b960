package com.amazon.gallery.framework.kindle.timeline.model;

/**
 * A row that an expandable container holds.
 */
public interface ContainerItem {
}
