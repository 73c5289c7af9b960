// Stand-in for the device's sign-in service (com.amazon.dcp.sso): an HTTP PUT that an
// AuthenticationAwareHttpClient signs with its method before sending.
package com.amazon.dcp.sso;

import java.net.URI;

import org.apache.http.client.methods.HttpPut;

public class AuthenticatedHttpPut extends HttpPut {

    final AuthenticationMethod authenticationMethod;

    public AuthenticatedHttpPut(URI uri, AuthenticationMethod authenticationMethod) {
        super(uri);
        this.authenticationMethod = authenticationMethod;
    }
}
