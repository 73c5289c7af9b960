/*
 * Lets a view hand hover callbacks to a listener such as the overlay controller.
 */
package com.amazon.gallery.thor.nitro;

public interface OnHoverEventProvider {

    void setNitroOnHoverListener(NitroOnHoverListener listener);

}
