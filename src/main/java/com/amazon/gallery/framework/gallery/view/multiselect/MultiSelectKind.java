/*
 * Four kinds a multi-selection sorts its items into, with videos split by where they are.
 */
package com.amazon.gallery.framework.gallery.view.multiselect;

/**
 * The kinds of items a multi-selection tells apart; items of different kinds are not shared
 * together.
 */
public enum MultiSelectKind {
    PHOTO,
    LOCAL_VIDEO,
    CLOUD_VIDEO,
    NOT_ALLOWED
}
