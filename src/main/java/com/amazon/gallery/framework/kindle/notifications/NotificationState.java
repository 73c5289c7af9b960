package com.amazon.gallery.framework.kindle.notifications;

/**
 * What an upload queue's notification says.
 */
public enum NotificationState {
    ACTIVE,
    PAUSED,
    NO_SPACE,
    NO_NETWORK,
    WAITING_FOR_WIFI,
    UNKNOWN_PROBLEM,
    COMPLETE,
    CANCELED
}
