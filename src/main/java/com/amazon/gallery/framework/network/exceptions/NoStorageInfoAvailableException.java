/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.amazon.gallery.framework.network.exceptions;

public final class NoStorageInfoAvailableException extends Exception {
}
