/*
 * A mutable pair of float fields, public so that a callee can write a size straight into an
 * instance it is handed.
 */
package com.amazon.gallery.foundation.utils.math;

/**
 * A width and a height, filled in by the code that is handed one.
 */
public class SizeF {
    public float width;
    public float height;
}
