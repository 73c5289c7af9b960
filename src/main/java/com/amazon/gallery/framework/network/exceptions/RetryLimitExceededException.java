/*
 * TerminalException with a fixed retry-limit message, keeping the given exception as its cause.
 */
package com.amazon.gallery.framework.network.exceptions;

public final class RetryLimitExceededException extends TerminalException {
    public RetryLimitExceededException(Exception cause) {
        super("Maximum number of retries reached", cause);
    }
}
