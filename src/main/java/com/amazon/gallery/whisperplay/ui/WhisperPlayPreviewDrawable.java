/*
 * Holds one decoded preview and the path it came from. Writes and path checks are synchronized,
 * while drawable is volatile so a reader may take it without the lock.
 */
package com.amazon.gallery.whisperplay.ui;

import android.graphics.drawable.Drawable;

/**
 * One preview slot of the WhisperPlay panel (hero, previous or next): the image shown and the file
 * it was decoded from, so that the same file is not decoded again.
 */
public class WhisperPlayPreviewDrawable {
    public volatile Drawable drawable;
    private String filePath;

    public final synchronized void setNewDrawable(Drawable drawable, String filePath) {
        this.drawable = drawable;
        // A null drawable drops the path too, so isFileMatch then returns false and the file is
        // decoded again.
        this.filePath = drawable == null ? null : filePath;
    }

    public final synchronized boolean isFileMatch(String filePath) {
        return this.filePath != null && this.filePath.equals(filePath);
    }

    public final synchronized void clear() {
        drawable = null;
        filePath = null;
    }
}
