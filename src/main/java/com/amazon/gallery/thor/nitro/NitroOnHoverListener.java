/*
 * A callback with no arguments that is told a hover has happened.
 */
package com.amazon.gallery.thor.nitro;

public interface NitroOnHoverListener {
    void onHover();
}
