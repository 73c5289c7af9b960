/*
 * Lets a view report its multi-select kind and permission and toggle multi-selection.
 */
package com.amazon.gallery.framework.gallery.view.multiselect;

public interface MultiSelectable {
    MultiSelectKind getKind();

    boolean isMultiSelectAllowed();

    void enableMultiSelection();

    void disableMultiSelection();
}
