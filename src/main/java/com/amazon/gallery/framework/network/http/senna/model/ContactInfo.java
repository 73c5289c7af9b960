/*
 * Plain data holder with public mutable fields and no checks; the fields stay null or false until
 * a caller sets them.
 */
package com.amazon.gallery.framework.network.http.senna.model;

/**
 * How the customer can be reached to get the app on other devices: the account's e-mail, and a
 * phone number for text messages where they are allowed.
 */
public final class ContactInfo {
    public String email;
    public boolean smsAllowed;
    public String textPhoneNumber;
}
