/*
 * The two upload queues an UploadActionEvent can target.
 */
package com.amazon.gallery.framework.network.multiqueueuploader;

/**
 * The upload queues: items the user chose to upload, and the camera's items that auto-save
 * uploads.
 */
public enum QueueType {
    MANUAL,
    AUTO_SAVE
}
