package com.amazon.whisperlink.devicepicker.android.resources;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
