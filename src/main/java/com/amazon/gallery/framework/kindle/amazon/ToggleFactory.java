/*
 * Empty interface declaring no methods.
 */
package com.amazon.gallery.framework.kindle.amazon;

public interface ToggleFactory {
}
