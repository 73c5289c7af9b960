/*
 * Two constants that finishSharing receives to say which way a share went.
 */
package com.amazon.photos.share;

/**
 * The ways items can be shared.
 */
public enum ShareCode {
    SHARE_VIA_EMAIL, SHARE_VIA_OTHER_APPS
}
