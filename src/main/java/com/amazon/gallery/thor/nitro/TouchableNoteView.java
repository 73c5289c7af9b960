package com.amazon.gallery.thor.nitro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.amazon.nitro.note.view.NoteView;

// Note view that only passes stylus input on to the Nitro note view.
public class TouchableNoteView extends NoteView {

    public TouchableNoteView(Context context) {
        super(context);
    }

    public TouchableNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Events from any tool other than a stylus are not dispatched.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ) {
            super.dispatchTouchEvent(event);
            // Returns true whatever the note view returns, so the rest of a stylus gesture keeps
            // arriving here.
            return true;
        } else {
            // Only the first pointer's tool is checked; false leaves the touch for other views.
            return false;
        }
    }
}
