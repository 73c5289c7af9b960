package com.amazon.gallery.framework.gallery.view.multiselect;

/**
 * Registered with a {@link MultiSelectOperator}, which visits its listeners when a selection
 * starts and when it changes.
 */
public interface MultiSelectListener {
}
