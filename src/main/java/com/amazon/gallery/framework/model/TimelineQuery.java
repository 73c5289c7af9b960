package com.amazon.gallery.framework.model;

/**
 * The query behind a media item collection, from which its timeline can be worked out again.
 */
public interface TimelineQuery {
}
