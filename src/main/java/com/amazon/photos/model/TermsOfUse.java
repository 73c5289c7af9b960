/*
 * Immutable holder of a terms version and its address; only the version has a getter, and toString
 * prints both.
 */
package com.amazon.photos.model;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * A version of the cloud service's terms of use, and where to read it.
 */
public class TermsOfUse {

    @NonNull
    private final String version;
    @NonNull
    private final String url;

    public TermsOfUse(@NonNull final String version, @NonNull final String url) {
        this.version = version;
        this.url = url;
    }

    @NonNull
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "TermsOfUse [version=" + version + ", url=" + url + "]";
    }
}
