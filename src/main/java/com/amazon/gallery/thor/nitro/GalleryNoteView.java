/*
 * A NoteView subclass that adds no behaviour of its own; each of its three constructors passes its
 * arguments unchanged to the matching NoteView constructor.
 */
package com.amazon.gallery.thor.nitro;

import android.content.Context;
import android.util.AttributeSet;

import com.amazon.nitro.note.view.NoteView;

public class GalleryNoteView extends NoteView {

    public GalleryNoteView(Context context) {
        super(context);
    }

    public GalleryNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
