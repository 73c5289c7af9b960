/*
 * Signals an upload refused for a locked account; being terminal, a retry would fail the same way.
 */
package com.amazon.gallery.framework.network.exceptions;

/**
 * The cloud refused an upload because the customer's account is locked.
 */
public class AccountLockedException extends TerminalException {

    private static final long serialVersionUID = 1L;

    public AccountLockedException(final String message) {
        super(message);
    }
}
