// Stand-in for the device's sign-in service (com.amazon.dcp.sso): the kinds of request signing.
package com.amazon.dcp.sso;

public enum AuthenticationType {
    OAuth
}
