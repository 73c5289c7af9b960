// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** The states of an image, in the order it steps through them. */
public enum SicsImageState {
    /** Nothing of the image is held. */
    NotLoaded,
    /** The image file is on disk and opens; nothing of it is held in memory. */
    Downloaded,
    /** The image is decoded into a bitmap in memory. */
    Available
}
