// Stand-in for the Fire OS Amazon Clipboard service (system service "amzClipboard"): each copy
// replaces the primary clip of the platform's clipboard with the built clip.
package com.amazon.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.IOException;

public class AmazonClipboardManager {
    private final Context context;

    public AmazonClipboardManager(final Context context) {
        this.context = context;
    }

    /** @throws IOException when the clip holds nothing to copy */
    public void copyToClipboard(final AmazonClipBuilder builder) throws IOException {
        final ClipData clip = builder.build();
        if (clip == null) {
            throw new IOException("Empty clip");
        }
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    }
}
