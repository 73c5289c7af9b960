package com.amazon.gallery.foundation.utils.messaging;

/**
 * Messaging event for when an action is completed.
 */
public final class ActionCompleteEvent {

}
