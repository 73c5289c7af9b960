// Stand-in for the device's sign-in service (com.amazon.dcp.sso): an HTTP POST that an
// AuthenticationAwareHttpClient signs with its method before sending.
package com.amazon.dcp.sso;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

public class AuthenticatedHttpPost extends HttpPost {

    final AuthenticationMethod authenticationMethod;

    public AuthenticatedHttpPost(URI uri, AuthenticationMethod authenticationMethod) {
        super(uri);
        this.authenticationMethod = authenticationMethod;
    }
}
