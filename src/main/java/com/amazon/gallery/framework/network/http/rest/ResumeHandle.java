package com.amazon.gallery.framework.network.http.rest;

/**
 * Represents state that can be used for page-based data enumeration.
 */
public final class ResumeHandle {
    /**
     * True if first page of data, false for otherwise.
     */
    public boolean isFirstPage;
    /**
     * True if next resumes from the handle, false for otherwise.
     */
    public boolean isResumed = false;
}
