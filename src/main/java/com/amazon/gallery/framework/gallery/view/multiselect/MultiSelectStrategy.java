/*
 * Policy deciding which items may join a multi-selection, called when selection starts and
 * whenever it changes.
 */
package com.amazon.gallery.framework.gallery.view.multiselect;

import java.util.Collection;

public interface MultiSelectStrategy {
    <T extends MultiSelectable, U extends MultiSelectable> void onSelectionChanged( Collection<T> selected, Collection<U> all);
    <T extends MultiSelectable> void onSelectionStart( Collection<T> focusedItems);
}
