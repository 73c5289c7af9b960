// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

/** Which of an image's states is asked for. */
public enum SicsOperationProgress {
    /** The state before the last step. */
    Previous,
    /** The state the image is in. */
    Current,
    /** The state the step under way leads to (the current one when none is under way). */
    Pending,
    /** The state last requested. */
    Request
}
