/*
 * Carries an optional callback with the auto save change notice; postRunnable is public, mutable
 * and may be null.
 */
package com.amazon.gallery.framework.data.messaging;

/**
 * Posted when a folder's auto save setting changed. A listener that handles it runs postRunnable,
 * if there is one, once it is done.
 */
public final class TagAutoSaveChangedEvent {
    public Runnable postRunnable;
}
