/*
 * Enumerates six fixed codes; the declaration carries no fields or behaviour.
 */
package com.amazon.photos.display;

public enum IntentCallbackCode {
    SHARE, FACEBOOK_IMPORT, REGISTRATION, HELP, PC, SEARCH;
}
