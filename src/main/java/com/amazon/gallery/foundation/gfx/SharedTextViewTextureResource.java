package com.amazon.gallery.foundation.gfx;

import android.view.View;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A TextureResource specific to {@code SharedTextViews}.
 */
public final class SharedTextViewTextureResource extends ViewTextureResource {
    /**
     * Static, so all instances draw one at a time.
     */
    private static final Lock lock = new ReentrantLock();

    private String text;

    /**
     * Construct a TextureResource for a {@code SharedTextView}.
     * @param view A SharedTextView.
     * @param squareId An ID uniquely identifying the square this is being drawn within.
     * @param text The text to display.
     */
    public SharedTextViewTextureResource(SharedTextView view, String squareId, String text) {
        super(view, squareId);
        this.text = text;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void lockForDraw() {
        // The text is set only while the lock is held, so it cannot be overwritten before drawing.
        // Every call must be paired with release.
        lock.lock();
        ((SharedTextView) view).setLockedText(text);
    }

    @Override
    public void release() {
        lock.unlock();
    }
}
