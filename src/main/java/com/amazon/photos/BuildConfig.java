package com.amazon.photos;

public final class BuildConfig {

    public static final boolean DEBUG = false;

}
