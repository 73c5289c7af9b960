package com.amazon.gallery.framework.network.multiqueueuploader;

/**
 * Posted on the messaging bus when auto-save starts uploading a folder.
 */
public final class AutoSaveStartedEvent {
}
