/*
 * Plain enum naming three source locations; it carries no data or behaviour.
 */
package com.amazon.gallery.framework.model.media;

/**
 * Where an edited item's source lives: on the device, in the cloud, or both.
 */
public enum EditType {
    LOCAL,
    CLOUD,
    UNIFIED
}
