// Stand-in for the device's sign-in service (com.amazon.dcp.sso): a request could not be signed
// because the account holds no token.
package com.amazon.dcp.sso;

import java.io.IOException;

public class NoCredentialsException extends IOException {

    private static final long serialVersionUID = 1L;

    public NoCredentialsException(String message) {
        super(message);
    }
}
