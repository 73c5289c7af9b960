// Stand-in for the device's sign-in service (com.amazon.dcp.sso): an HTTP GET that an
// AuthenticationAwareHttpClient signs with its method before sending.
package com.amazon.dcp.sso;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

public class AuthenticatedHttpGet extends HttpGet {

    final AuthenticationMethod authenticationMethod;

    public AuthenticatedHttpGet(URI uri, AuthenticationMethod authenticationMethod) {
        super(uri);
        this.authenticationMethod = authenticationMethod;
    }
}
