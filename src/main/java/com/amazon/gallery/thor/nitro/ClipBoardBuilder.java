/*
 * Defines the single step of copying one media item to the Amazon Clipboard, which reports a
 * ClipboardResult.
 */
package com.amazon.gallery.thor.nitro;

import com.amazon.gallery.framework.model.media.MediaItem;

public interface ClipBoardBuilder {

    ClipboardResult copyToClipBoard(MediaItem item);

}
