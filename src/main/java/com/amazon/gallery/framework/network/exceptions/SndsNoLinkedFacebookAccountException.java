/*
 * Signals a Facebook import or export refused because no account is linked; being terminal, a
 * retry gives the same refusal.
 */
package com.amazon.gallery.framework.network.exceptions;

/**
 * The cloud refused a Facebook import or export because no Facebook account is linked.
 */
public class SndsNoLinkedFacebookAccountException extends TerminalException {

    private static final long serialVersionUID = 1L;

    public SndsNoLinkedFacebookAccountException(final String message) {
        super(message);
    }
}
