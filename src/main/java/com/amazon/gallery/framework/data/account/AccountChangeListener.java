/*
 * Callback pair for an account signing in or out; no account details are passed.
 */
package com.amazon.gallery.framework.data.account;

/**
 * Told when an account signs in to or out of the device.
 */
public interface AccountChangeListener {
    void onAccountRegistered();

    void onAccountDeregistered();
}
