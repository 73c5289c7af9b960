package com.amazon.gallery.framework.kindle;

/**
 * Event flag to restart Autosave.
 */
public final class RestartAutoSaveEvent {
}
