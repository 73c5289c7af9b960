// Stand-in for the device's social network service (com.amazon.dcp.snds): its constants.
package com.amazon.dcp.snds;

public class SNDSConstants {

    public enum SocialNetworkType {
        FACEBOOK
    }
}
