package com.amazon.gallery.thor.nitro;

/**
 * A message to indicate that user presses save button in note edit mode
 */
public final class SaveImageEvent {
}
