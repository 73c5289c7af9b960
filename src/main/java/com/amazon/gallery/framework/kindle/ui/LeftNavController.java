/*
 * Declares the LeftNavController interface, which has no methods, so implementing it needs no
 * code.
 */
package com.amazon.gallery.framework.kindle.ui;

public interface LeftNavController {
}
