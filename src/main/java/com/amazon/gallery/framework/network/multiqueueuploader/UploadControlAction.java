/*
 * The action an UploadActionEvent carries; cancelling is the only one.
 */
package com.amazon.gallery.framework.network.multiqueueuploader;

/**
 * What the user asks of an upload queue.
 */
public enum UploadControlAction {
    CANCEL
}
