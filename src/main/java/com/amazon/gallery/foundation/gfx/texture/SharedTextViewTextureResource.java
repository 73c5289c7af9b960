package com.amazon.gallery.foundation.gfx.texture;

import android.view.View;

import com.amazon.gallery.foundation.gfx.SharedTextView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SharedTextViewTextureResource extends ViewTextureResource {
    /**
     * Static, so all instances draw one at a time. lockForDraw and release must be paired on the
     * same thread, because ReentrantLock.unlock throws when the calling thread does not hold it.
     */
    private static final Lock lock = new ReentrantLock();
    private String text;

    public SharedTextViewTextureResource(SharedTextView view, String debugTextureName, String text) {
        super(view, debugTextureName);
        this.text = text;
    }

    @Override
    public View getView() {
        return view;
    }

    /**
     * Equivalent to {@link ReentrantLock#lock}
     */
    @Override
    public void lockForDraw() {
        lock.lock();

        // Once we've locked the view, we can safely set the text
        ((SharedTextView) view).setLockedText(text);
    }

    /**
     * Equivalent to {@link ReentrantLock#unlock}
     */
    @Override
    public void release() {
        lock.unlock();
    }
}
