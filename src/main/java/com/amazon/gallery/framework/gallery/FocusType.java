/*
 * Focus kinds, each with a fixed integer code, so callers that pass focus as an int can map it
 * back to a constant.
 */
package com.amazon.gallery.framework.gallery;

/**
 * Enumerated meaning of each focus type.
 */
public enum FocusType {
    NONE(0),
    NAVIGATION(1),
    WHISPER_PLAY(11),
    ACCESSIBILITY(12),
    MULTISELECT(13);

    private final int value;

    FocusType(int value) {
        this.value = value;
    }

    public final int type() {
        return value;
    }

    /**
     * Linear search by code, e.g. 11 gives WHISPER_PLAY. A code with no constant, such as 2,
     * throws IllegalArgumentException.
     */
    public static FocusType valueOf(int type) {
        for (FocusType focusType : FocusType.values()) {
            if (focusType.type() == type) {
                return focusType;
            }
        }

        throw new IllegalArgumentException("No such type of focus: " + type);
    }
}
