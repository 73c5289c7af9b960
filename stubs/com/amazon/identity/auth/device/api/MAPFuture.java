// Stand-in for the sign-in platform's future (com.amazon.identity.auth.device.api): the result of
// a request to the account service, or its error.
package com.amazon.identity.auth.device.api;

import java.util.concurrent.ExecutionException;

public class MAPFuture<T> {

    private final T result;
    private final String error;

    MAPFuture(final T result, final String error) {
        this.result = result;
        this.error = error;
    }

    public T get() throws MAPCallbackErrorException, InterruptedException, ExecutionException {
        if (error != null) {
            throw new MAPCallbackErrorException(error);
        }
        return result;
    }
}
