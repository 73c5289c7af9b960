/*
 * Extends Exception directly, so it is neither terminal nor transient, and it carries no message.
 */
package com.amazon.gallery.framework.network.exceptions;

/**
 * The local database changed while an IBF sync talked to the cloud, so its result is stale.
 */
public class InvalidSessionCounterException extends Exception {

    private static final long serialVersionUID = 1L;
}
