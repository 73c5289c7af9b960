/*
 * Reports that the service found no linked external account for the customer, with a fixed
 * message; being terminal, it is never retried.
 */
package com.amazon.photos.service.http;

/**
 * The service found no Facebook account linked to the customer's account.
 */
public class SndsNoLinkedFacebookAccountException extends TerminalException {

    private static final long serialVersionUID = 1L;

    public SndsNoLinkedFacebookAccountException() {
        super("No Facebook account is linked");
    }
}
