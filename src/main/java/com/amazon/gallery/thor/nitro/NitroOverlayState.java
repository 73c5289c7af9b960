/*
 * Lists the three states that the overlay controller moves its inking overlay between.
 */
package com.amazon.gallery.thor.nitro;

public enum NitroOverlayState {
    STANDBY, GONE, VISIBLE
}
