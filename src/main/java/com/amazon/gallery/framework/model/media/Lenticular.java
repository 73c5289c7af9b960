/*
 * Photo subtype that adds an ordered list of frame paths, read through getFrames and replaced as a
 * whole through setFrames.
 */
package com.amazon.gallery.framework.model.media;

import java.util.List;

/**
 * A photo made of several frames, shown one after the other as the device tilts.
 */
public interface Lenticular extends Photo {
    /**
     * The paths of the frame files, in frame order.
     */
    List<String> getFrames();

    void setFrames(List<String> frames);
}
