// Stand-in for the Fire OS pen-note SDK's NoteController: tells a listener whether its NoteView
// holds notes whenever the notes change.
package com.amazon.nitro.note.controller;

public class NoteController {
    public interface NoteViewUpdatedListener {
        void noteViewUpdated(boolean containsNotes);
    }

    private NoteViewUpdatedListener listener;

    public void setNoteViewUpdatedListener(final NoteViewUpdatedListener listener) {
        this.listener = listener;
    }

    /** Called by the note view when its notes change. */
    public void notesChanged(final boolean containsNotes) {
        if (listener != null) {
            listener.noteViewUpdated(containsNotes);
        }
    }
}
