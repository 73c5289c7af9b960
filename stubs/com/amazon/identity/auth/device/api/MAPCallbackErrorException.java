// Stand-in for the sign-in platform's callback error (com.amazon.identity.auth.device.api): a
// request to the account service that failed.
package com.amazon.identity.auth.device.api;

/**
 * In this stub the exception is built from a message string; the sign-in platform's exception
 * carries an error Bundle instead.
 */
public class MAPCallbackErrorException extends Exception {

    public MAPCallbackErrorException(final String message) {
        super(message);
    }
}
