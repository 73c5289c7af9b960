/*
 * Names request codes; the only one declared is PC.
 */
package com.amazon.gallery.thor.app.activity;

public enum RequestCode { PC }
