package com.amazon.gallery.framework.network.multiqueueuploader;

/**
 * Posted on the messaging bus when auto-save has gone through a folder.
 */
public final class AutoSaveCompletedEvent {
}
