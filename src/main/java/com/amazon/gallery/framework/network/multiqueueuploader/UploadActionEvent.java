/*
 * Immutable message that pairs the queue the user acted on with the action asked for; listeners
 * read the public final fields directly.
 */
package com.amazon.gallery.framework.network.multiqueueuploader;

/**
 * Posted on the messaging bus when the user acts on an upload queue.
 */
public final class UploadActionEvent {
    public final QueueType queueType;
    public final UploadControlAction uploadControlAction;

    public UploadActionEvent(QueueType queueType, UploadControlAction uploadControlAction) {
        this.queueType = queueType;
        this.uploadControlAction = uploadControlAction;
    }
}
