package com.amazon.gallery.foundation.gfx;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SharedTextView extends TextView {

    /**
     * Field initializers run after the super constructor, so this is still false while TextView's
     * constructor applies the initial text. That text is allowed.
     */
    private boolean isInflated = false;

    public SharedTextView(Context context) {
        super(context);

        isInflated = true;
    }

    public SharedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        isInflated = true;
    }

    public SharedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        isInflated = true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Updating text, if auto inflated, is error prone. So add in checks to make sure
        // it's not coming up in the none-inflate-time.
        if (isInflated) {
            // Once construction finishes, every setText overload that routes here throws.
            throw new RuntimeException("This is shared text view. You can't change the text w/o taking lock");
        }

        super.setText(text, type);
    }

    /**
     * Use this method to update text.
     * @param text
     */
    public void setLockedText(String text) {
        // Bypasses the inflation check in setText. The caller is responsible for holding the lock.
        super.setText(text , BufferType.NORMAL);
    }
}
