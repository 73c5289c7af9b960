package com.amazon.gallery.foundation.utils.messaging;

/**
 * Messaging event posted when we trigger the beginning of the deletion flow.
 */
public final class TriggerDeleteEvent {

}
