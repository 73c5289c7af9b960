/*
 * Lists the caption formats offered for video. Each constant pairs a MIME type with a file
 * extension, and the getters return them as given.
 */
package com.amazon.gallery.framework.gallery.video.captioning;

/**
 * Formats supported for providing captions of video content.
 */
public enum SubtitleFormat {
    /**
     * WebVTT format.
     */
    VTT("text/vtt", ".vtt");

    /**
     * Both fields are set once in the constructor: VTT stores "text/vtt" here and ".vtt" as its
     * extension.
     */
    private final String mimeType;
    private final String extension;

    private SubtitleFormat(final String mimeType, final String extension) {
        this.mimeType = mimeType;
        this.extension = extension;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final String getExtension() {
        return extension;
    }
}
