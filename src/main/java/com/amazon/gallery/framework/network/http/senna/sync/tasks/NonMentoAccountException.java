/*
 * Unchecked exception with no message or fields of its own; its type alone tells the caller that
 * the account falls outside the typed cold boot.
 */
package com.amazon.gallery.framework.network.http.senna.sync.tasks;

/**
 * The account's cloud collections have no types (no "All" collection), so the typed cold boot
 * does not apply to it.
 */
public final class NonMentoAccountException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
